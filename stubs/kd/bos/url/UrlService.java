/*
 * Stand-in for the platform's URL service (kd.bos.url.UrlService): the address the client reaches
 * the platform at.
 */
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {

    public static String getDomainContextUrl() {
        return RequestContext.get().getClientUrl();
    }

    /** The address of a tenant's platform: this machine serves one tenant, so the same address. */
    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return getDomainContextUrl();
    }
}
