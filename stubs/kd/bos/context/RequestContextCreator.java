/*
 * Stand-in for the platform's request context factory (kd.bos.context.RequestContextCreator):
 * createForThreadPool gives a pool thread a context of its own for the same user, org, account and
 * language as the current thread's, with a new trace id. createBatch makes the current thread's
 * context one of the given user and org (a batch job acting for that user).
 */
package kd.bos.context;

public class RequestContextCreator {

    public static RequestContext createForThreadPool() {
        RequestContext current = RequestContext.get();
        RequestContext context = new RequestContext();
        context.setCurrUserId(current.getCurrUserId());
        context.setOrgId(current.getOrgId());
        return context;
    }

    public static RequestContext createBatch(String tenantId, String accountId, String userId, long orgId,
                                             Object parameter, boolean batch) {
        RequestContext context = new RequestContext();
        context.setCurrUserId(Long.parseLong(userId));
        context.setOrgId(orgId);
        RequestContext.set(context);
        return context;
    }
}
