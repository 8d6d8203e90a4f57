/*
 * Lists the four states a sub-task can be in, each with a lower-case string code, and maps a code
 * back to its constant.
 */
package kd.macc.iba.faf.management.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @desc 子任务执行状态
 */
public enum SubTaskStatusEnum {
    TODO("todo"),
    PROCESSING("processing"),
    SUCCEED("succeed"),
    FAILED("failed");

    private final String code;

    SubTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * An unknown code is refused with an IllegalArgumentException naming it.
     */
    public static SubTaskStatusEnum getEnumByCode(String code) {
        // Linear, case-sensitive scan over the four constants; "Succeed" or a null code matches
        // none and ends in the exception, with the code put into the localized message.
        for (SubTaskStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("子任务状态“%s”不存在。", "SubTaskStatusEnum_0", "macc-faf-business"), code));
    }
}
