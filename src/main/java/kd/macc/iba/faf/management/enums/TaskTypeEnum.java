package kd.macc.iba.faf.management.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @desc 任务类型
 */
public enum TaskTypeEnum {
    SYNC("sync", ResManager.loadKDString("取数", "TaskTypeEnum_0", "macc-faf-business"));

    private final String code;
    private final String text;

    TaskTypeEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        // loaded on each call, so the label follows the current user's language
        return this == SYNC ? ResManager.loadKDString("取数", "TaskTypeEnum_0", "macc-faf-business") : text;
    }

    /**
     * An unknown code is refused with an IllegalArgumentException naming it.
     */
    public static TaskTypeEnum getEnumByCode(String code) {
        for (TaskTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("任务类型“%s”不存在。", "TaskTypeEnum_1", "macc-faf-business"), code));
    }
}
