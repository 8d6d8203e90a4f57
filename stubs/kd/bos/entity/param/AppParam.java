/*
 * Stand-in for the platform's app parameter request (kd.bos.entity.param.AppParam): the parameters
 * of an app's parameter form for an org (view type and account book as the caller gives them).
 */
package kd.bos.entity.param;

import java.io.Serializable;

public class AppParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String appId;
    private final String viewType;
    private final Long orgId;
    private final Long actBookId;

    public AppParam(String appId, Long orgId) {
        this(appId, null, orgId, 0L);
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getActBookId() {
        return actBookId;
    }
}
