/*
 * Result codes of task management requests: HTTP-style numbers for success and errors, plus
 * TO_CONFIRM. IBATaskManagementServiceImpl reports success only for 200.
 */
package kd.macc.iba.faf.management.enums;

/**
 * @desc 任务管理请求结果码
 */
public enum TaskResultCodeEnum {
    SUCCESS("200"),
    CLIENT_ERROR("400"),
    CLIENT_ERROR_401("401"),
    SERVER_ERROR("500"),
    TO_CONFIRM("TO_CONFIRM");

    private final String code;

    TaskResultCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * An unknown code is refused with an IllegalArgumentException naming it.
     */
    public static TaskResultCodeEnum getEnumByCode(String code) {
        // Exact, case-sensitive match on the code text; a null code also ends in the exception,
        // which names the code.
        for (TaskResultCodeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        throw new IllegalArgumentException("TaskResultCodeEnum: " + code);
    }
}
