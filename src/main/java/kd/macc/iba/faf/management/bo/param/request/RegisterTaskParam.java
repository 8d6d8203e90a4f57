/*
 * Carries a request to register tasks for an analysis model over a set of org/period combinations,
 * on top of the cloud and app ids inherited from TaskParam. It holds plain values with no checks
 * of its own, so any validation happens where the request is processed.
 */
package kd.macc.iba.faf.management.bo.param.request;

import java.util.List;

/**
 * @desc 注册任务请求参数
 */
public class RegisterTaskParam extends TaskParam {
    /**
     * A task type code as a string; TaskTypeEnum.getEnumByCode turns a code such as sync into its
     * enum and throws IllegalArgumentException for any other.
     */
    private String taskType;
    private Long anaModelId;
    private Long requestId;
    private Long creatorId;
    /**
     * Same org/period combination shape as in QueryTaskParam; either id in a combination may be
     * null.
     */
    private List<OrgPeriodCombBO> orgPeriodIds;
    private String businessKey;
    private String taskExecType;
    private String businessInfo;
    /**
     * Primitive flag, so it reads false until set; testRegister below behaves the same.
     */
    private boolean force;
    private boolean testRegister;

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Long getAnaModelId() {
        return anaModelId;
    }

    public void setAnaModelId(Long anaModelId) {
        this.anaModelId = anaModelId;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public List<OrgPeriodCombBO> getOrgPeriodIds() {
        return orgPeriodIds;
    }

    public void setOrgPeriodIds(List<OrgPeriodCombBO> orgPeriodIds) {
        this.orgPeriodIds = orgPeriodIds;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getTaskExecType() {
        return taskExecType;
    }

    public void setTaskExecType(String taskExecType) {
        this.taskExecType = taskExecType;
    }

    public String getBusinessInfo() {
        return businessInfo;
    }

    public void setBusinessInfo(String businessInfo) {
        this.businessInfo = businessInfo;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isTestRegister() {
        return testRegister;
    }

    public void setTestRegister(boolean testRegister) {
        this.testRegister = testRegister;
    }
}
