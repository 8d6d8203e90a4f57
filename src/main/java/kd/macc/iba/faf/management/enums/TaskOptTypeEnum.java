/*
 * Names the four task operations; IBATaskManagementServiceImpl passes one to both factories to
 * pick request type and processor.
 */
package kd.macc.iba.faf.management.enums;

/**
 * @desc 任务操作类型
 */
public enum TaskOptTypeEnum {
    QUERY("query"),
    REGISTER("register"),
    UPDATE("update"),
    BATCH_UPDATE("batch_update");

    private final String code;

    TaskOptTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
