/*
 * The org a chat works for when the user names none.
 */
package kd.macc.iba.diagnosis.helper;

import kd.bos.context.RequestContext;

public class OrgHelper {

    /** The org the user works in: the request context's org. */
    public static Long getDefaultOrgId() {
        return RequestContext.get().getOrgId();
    }
}
