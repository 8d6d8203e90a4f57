/*
 * A query of the risk events of one FAS index over orgs and analysis periods.
 */
package kd.macc.iba.entity;

import java.util.List;

public class IndexRiskRequest {

    private Long fasIndexId;

    private List<Long> orgIds;

    private List<Long> analysisPeriodIds;

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getAnalysisPeriodIds() {
        return analysisPeriodIds;
    }

    public void setAnalysisPeriodIds(List<Long> analysisPeriodIds) {
        this.analysisPeriodIds = analysisPeriodIds;
    }
}
