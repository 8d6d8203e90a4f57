/*
 * Serializable request for recalculating calculated measures: one period id and an org id set,
 * where an empty set means all orgs.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 计算度量重算参数：重算的期间，及组织（为空时重算全部组织）
 */
public class DataRecalculateParam implements Serializable {

    private static final long serialVersionUID = 5418329016524393152L;

    private Long periodId;

    /**
     * Starts empty, not null. If a setter puts null, DataExecRecalculate also treats it as all
     * orgs.
     */
    private Set<Long> orgIdSet = new HashSet<>();

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }
}
