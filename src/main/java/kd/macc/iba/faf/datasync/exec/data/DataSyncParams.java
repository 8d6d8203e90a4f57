/*
 * Carries the parameters of one data pull between the steps of a sync: the organization and period
 * id sets, or a start and end date instead of periods, a time type, the entity that the model's
 * period dimension refers to, and a free map of extra values. The fields are plain mutable holders
 * with no checks. getPeriodInteger builds on getPeriodId and then queries bd_period, so it yields
 * a value only when exactly one period id is set and that id has a row in bd_period.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 取数参数：组织、期间（或起止日期）、时间类型
 */
public class DataSyncParams implements Serializable {

    private static final long serialVersionUID = -1697312306390547251L;

    /**
     * Starts as an empty set, but the setter stores whatever set it is given, null included, which
     * is why getPeriodId tests for null.
     */
    private Set<Long> orgIdSet = new HashSet<>();

    private Set<Long> periodIdSet = new HashSet<>();

    private String timeType;

    private Date startDate;

    private Date endDate;

    /**
     * 模型期间维度引用的实体（bd_period 或 iba_analysisperiod）
     */
    private String periodEntityName;

    /**
     * 扩展参数
     */
    private final Map<String, Object> exts = new HashMap<>();

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public void setPeriodIdSet(Set<Long> periodIdSet) {
        this.periodIdSet = periodIdSet;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getPeriodEntityName() {
        return periodEntityName;
    }

    public void setPeriodEntityName(String periodEntityName) {
        this.periodEntityName = periodEntityName;
    }

    public Map<String, Object> getExts() {
        return exts;
    }

    /**
     * 只取一个期间时的期间，否则为 null
     */
    public Long getPeriodId() {
        // A set with zero ids or with several ids gives null, and so does a null set.
        return periodIdSet != null && periodIdSet.size() == 1 ? periodIdSet.iterator().next() : null;
    }

    /**
     * 只取一个会计期间时的期间整数：年度 * 100 + 期间号，如 2024 年 3 期为 202403；否则为 null
     */
    public Integer getPeriodInteger() {
        Long periodId = getPeriodId();
        if (periodId == null) {
            return null;
        }
        // Always reads from bd_period, whatever periodEntityName holds; if no row matches, the
        // method returns null.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodyear,periodnumber",
                new QFilter("id", "=", periodId).toArray());
        if (period == null) {
            return null;
        }
        return period.getInt("periodyear") * 100 + period.getInt("periodnumber");
    }
}
