/*
 * Carries one data-fetch request as a serializable bean: the orgs and periods, or a date range
 * with its time type, the period dimension number, task settings and a batch number. It stores
 * what its setters receive and checks nothing; getPeriodIdSet is the one getter that derives a
 * value.
 */
package kd.macc.iba.faf.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 取数请求：组织、期间（或起止日期）、时间类型，是否注册任务，任务编排节点
 */
public class DataExtractingDTO implements Serializable {

    private static final long serialVersionUID = -2261624960364693127L;

    /**
     * An insertion-ordered set, so repeated org ids collapse while the first order holds;
     * setOrgIdSet replaces it with whatever set it gets, null included.
     */
    private Set<Long> orgIdSet = new LinkedHashSet<>();

    /**
     * Unlike the org ids, period ids are a list and may repeat.
     */
    private List<Long> periodIds = new ArrayList<>();

    /**
     * 所选分析模型的期间维度编号，须与模型的期间维度一致
     */
    private String periodDimNumber;

    private String timeType;

    private Date startDate;

    private Date endDate;

    /**
     * This flag and force both start false when never set.
     */
    private boolean registerTask;

    private String taskExecType;

    private boolean force;

    /**
     * 任务编排的节点日志 id，由任务编排发起时有值
     */
    private Long nodeLogId;

    private String batchNo;

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public Set<Long> getPeriodIdSet() {
        // Builds a fresh ordered set on each call, so changing it leaves periodIds alone; [3, 1,
        // 3] gives {3, 1}, and a null list gives an empty set.
        return periodIds == null ? new LinkedHashSet<>() : new LinkedHashSet<>(periodIds);
    }

    public String getPeriodDimNumber() {
        return periodDimNumber;
    }

    public void setPeriodDimNumber(String periodDimNumber) {
        this.periodDimNumber = periodDimNumber;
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

    public boolean isRegisterTask() {
        return registerTask;
    }

    public void setRegisterTask(boolean registerTask) {
        this.registerTask = registerTask;
    }

    public String getTaskExecType() {
        return taskExecType;
    }

    public void setTaskExecType(String taskExecType) {
        this.taskExecType = taskExecType;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public Long getNodeLogId() {
        return nodeLogId;
    }

    public void setNodeLogId(Long nodeLogId) {
        this.nodeLogId = nodeLogId;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
}
