/*
 * Carries one piece of a split task. The index and task info are fixed at construction. The
 * registration flag, request id, sub-task count, org, period and an untyped data payload are
 * mutable. Until their setters run, register is false, requestId is an empty string and
 * subTaskCount is 2.
 */
package kd.macc.iba.faf.datasync.mservice;

import kd.macc.iba.faf.common.FAFUtils;

/**
 * @Title: 子任务
 *
 */
public  class SubTask {

    private final int index;

    /**
     * task-info 一般为工作流定义的任务id
     */
    private final String taskInfo;

    /**
     * 自定义注册方式 如果为true 则trans task present中的requestId 为父requestId对应的taskid
     */
    private  boolean register = false;

    /**
     * 子requestid 或者自定义注册请求id
     * 在需要汇总的情况下,此字段需要条件请求id
     */
    private  Object requestId = "";

    /**
     * 任务总数
     */
    private  int subTaskCount = 2;

    private Long org;

    private Long period;

    /**
     * Held as a plain Object so any payload fits; setData stores the reference it is given.
     */
    private Object data;

    public SubTask(int index, String taskInfo) {
        this.index = index;
        this.taskInfo = taskInfo;
    }

    /**
     *  获取当前任务index 从0开始
     */
    public int getIndex() {
        return index;
    }

    /**
     * 获取当前任务信息
     */
    public String getTaskInfo() {
        return taskInfo;
    }

    /**
     * 获取任务对应的数据
     */
    public <T> T getData(){
        // Returns the payload typed as the caller's target type T; nothing here records what type
        // setData stored, so the caller must know it.
        return FAFUtils.cast(data);
    }

    /**
     * 重新设置任务对应的数据
     */
    public void setData(Object data){ this.data = data;}

    public boolean isRegister() {
        return register;
    }

    public void setRegister(boolean register) {
        this.register = register;
    }

    public Object getRequestId() {
        return requestId;
    }

    public void setRequestId(Object requestId) {
        this.requestId = requestId;
    }

    /**
     * subTaskCount is not checked against index or anything else here; keeping it consistent is up
     * to the caller.
     */
    public int getSubTaskCount() {
        return subTaskCount;
    }

    public void setSubTaskCount(int subTaskCount) {
        this.subTaskCount = subTaskCount;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }
}
