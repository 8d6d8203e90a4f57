/*
 * Operation states as text codes. getLongCode parses them, so INIT gives 0L, USED 1L and UNUSED
 * 2L.
 */
package kd.macc.iba.faf.enums;

/**
 * 明细数据操作状态：0-初始，1-使用中，2-不予使用
 */
public enum OperationStatusEnum {

    INIT("0"),
    USED("1"),
    UNUSED("2"),
    ;

    private final String code;

    OperationStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public long getLongCode() {
        return Long.parseLong(code);
    }
}
