/*
 * Request for updating the states of several subtasks at once: it extends TaskParam with the
 * request id, a subtask count and the subtask details.
 */
package kd.macc.iba.faf.management.bo.param.request;

import java.util.List;

/**
 * @desc 批量更新任务（子任务状态）请求参数
 */
public class BatchUpdateTaskParam extends TaskParam {
    private Long requestId;
    /**
     * Set on its own; nothing here keeps it equal to the size of subTaskInfos.
     */
    private int subTaskCount;
    private List<SubTaskInfo> subTaskInfos;

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public int getSubTaskCount() {
        return subTaskCount;
    }

    public void setSubTaskCount(int subTaskCount) {
        this.subTaskCount = subTaskCount;
    }

    public List<SubTaskInfo> getSubTaskInfos() {
        return subTaskInfos;
    }

    public void setSubTaskInfos(List<SubTaskInfo> subTaskInfos) {
        this.subTaskInfos = subTaskInfos;
    }
}
