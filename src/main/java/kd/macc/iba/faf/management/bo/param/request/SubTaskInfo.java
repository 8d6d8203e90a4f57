package kd.macc.iba.faf.management.bo.param.request;

/**
 * @desc 子任务信息
 */
public class SubTaskInfo {
    /**
     * Primitive int, so it reads 0 when never set rather than null.
     */
    private int subTaskIndex;
    private String subTaskStatus;
    private String subTaskName;
    private String uuid;
    private String jobId;
    private String subTaskComment;

    public int getSubTaskIndex() {
        return subTaskIndex;
    }

    public void setSubTaskIndex(int subTaskIndex) {
        this.subTaskIndex = subTaskIndex;
    }

    public String getSubTaskStatus() {
        return subTaskStatus;
    }

    public void setSubTaskStatus(String subTaskStatus) {
        this.subTaskStatus = subTaskStatus;
    }

    public String getSubTaskName() {
        return subTaskName;
    }

    public void setSubTaskName(String subTaskName) {
        this.subTaskName = subTaskName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getSubTaskComment() {
        return subTaskComment;
    }

    public void setSubTaskComment(String subTaskComment) {
        this.subTaskComment = subTaskComment;
    }
}
