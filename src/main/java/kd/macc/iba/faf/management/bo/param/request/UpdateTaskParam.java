/*
 * Carries a request to update one task's sub-task states, identified by task id, request id and an
 * org/period pair, on top of the cloud and app ids inherited from TaskParam.
 */
package kd.macc.iba.faf.management.bo.param.request;

import java.util.List;

/**
 * @desc 更新任务（子任务状态）请求参数
 */
public class UpdateTaskParam extends TaskParam {
    private Long taskId;
    private Long requestId;
    private Long orgId;
    private Long periodId;
    /**
     * Primitive ints, so this count and fetchCount read 0 when never set rather than null.
     */
    private int subTaskCount;
    private int fetchCount;
    /**
     * One SubTaskInfo per sub-task being reported, each with its own index and status code.
     */
    private List<SubTaskInfo> subTaskInfos;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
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

    public int getSubTaskCount() {
        return subTaskCount;
    }

    public void setSubTaskCount(int subTaskCount) {
        this.subTaskCount = subTaskCount;
    }

    public int getFetchCount() {
        return fetchCount;
    }

    public void setFetchCount(int fetchCount) {
        this.fetchCount = fetchCount;
    }

    public List<SubTaskInfo> getSubTaskInfos() {
        return subTaskInfos;
    }

    public void setSubTaskInfos(List<SubTaskInfo> subTaskInfos) {
        this.subTaskInfos = subTaskInfos;
    }
}
