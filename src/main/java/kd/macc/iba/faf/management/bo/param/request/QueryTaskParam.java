/*
 * Carries the filters of a task query request, on top of the cloud and app ids inherited from
 * TaskParam. loadDysByParam in TaskManagementDataHelper ANDs together each condition that is set
 * and skips the rest, so an unset field narrows nothing.
 */
package kd.macc.iba.faf.management.bo.param.request;

import java.util.List;

/**
 * @desc 查询任务请求参数
 */
public class QueryTaskParam extends TaskParam {
    /**
     * Filters only when positive; a null, zero or negative request id adds no condition, and the
     * same holds for modelId.
     */
    private Long requestId;
    private Long modelId;
    /**
     * Null or empty lists add no condition; a non-empty list matches any of its values.
     */
    private List<Long> taskIds;
    /**
     * The combinations are ORed with each other, and within one combination a null org or period
     * id is left out of the match.
     */
    private List<OrgPeriodCombBO> orgPeriodIds;
    private List<String> taskStatuses;
    /**
     * A blank key, not only a null one, adds no condition.
     */
    private String businessKey;

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public List<OrgPeriodCombBO> getOrgPeriodIds() {
        return orgPeriodIds;
    }

    public void setOrgPeriodIds(List<OrgPeriodCombBO> orgPeriodIds) {
        this.orgPeriodIds = orgPeriodIds;
    }

    public List<String> getTaskStatuses() {
        return taskStatuses;
    }

    public void setTaskStatuses(List<String> taskStatuses) {
        this.taskStatuses = taskStatuses;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }
}
