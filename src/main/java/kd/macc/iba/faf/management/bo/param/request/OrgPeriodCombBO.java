/*
 * Pairs an organization id with a period id, as one element of the org/period lists in query and
 * register requests. Either id may be null; loadDysByParam then matches on the other alone.
 */
package kd.macc.iba.faf.management.bo.param.request;

/**
 * @desc 组织、期间组合
 */
public class OrgPeriodCombBO {
    private Long orgId;
    private Long periodId;

    /**
     * Sets both ids in one step, whatever their values, nulls included.
     */
    public static OrgPeriodCombBO of(Long orgId, Long periodId) {
        OrgPeriodCombBO orgPeriodCombBO = new OrgPeriodCombBO();
        orgPeriodCombBO.setOrgId(orgId);
        orgPeriodCombBO.setPeriodId(periodId);
        return orgPeriodCombBO;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
}
