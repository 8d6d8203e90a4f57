/*
 * Execution states of a whole task, with the same four lower-case codes as SubTaskStatusEnum but
 * no lookup by code.
 */
package kd.macc.iba.faf.management.enums;

/**
 * @desc 任务执行状态
 */
public enum TaskStatusEnum {
    TODO("todo"),
    PROCESSING("processing"),
    SUCCEED("succeed"),
    FAILED("failed");

    private final String code;

    TaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
