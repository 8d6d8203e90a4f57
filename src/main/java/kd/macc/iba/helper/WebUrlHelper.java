/*
 * Returns the domain context URL for the current request's tenant code.
 */
package kd.macc.iba.helper;

import kd.bos.context.RequestContext;
import kd.bos.url.UrlService;

public class WebUrlHelper {

    public static String getWebUrl() {
        return UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
    }
}
