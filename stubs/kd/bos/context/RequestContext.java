/*
 * Stand-in for the platform's request context (kd.bos.context.RequestContext), one per thread.
 * The first get on a thread builds it from the settings: -Dkd.user (user id), -Dkd.org (org id),
 * -Dkd.account, -Dkd.tenant and -Dkd.lang; a new trace id is drawn for it.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId = Long.getLong("kd.user", 1L);
    private long orgId = Long.getLong("kd.org", 1L);
    private String accountId = System.getProperty("kd.account", "iba");
    private String tenantId = System.getProperty("kd.tenant", "iba");
    private String lang = System.getProperty("kd.lang", "zh_CN");
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String globalSessionId = UUID.randomUUID().toString();

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = new RequestContext();
            CURRENT.set(context);
        }
        return context;
    }

    public static void set(RequestContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    public long getCurrUserId() { return currUserId; }
    public void setCurrUserId(long currUserId) { this.currUserId = currUserId; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public String getAccountId() { return accountId; }
    public String getTenantId() { return tenantId; }
    public String getTenantCode() { return tenantId; }
    public String getLang() { return lang; }
    public String getTraceId() { return traceId; }
    public String getGlobalSessionId() { return globalSessionId; }

    public String getClientUrl() {
        return "http://localhost/ierp";
    }

    public String getClientFullContextPath() {
        return getClientUrl() + "/";
    }
}
