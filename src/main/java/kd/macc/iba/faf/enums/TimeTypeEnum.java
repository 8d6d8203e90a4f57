/*
 * Time basis of a fetch: by organisation period "1" or by date "2".
 */
package kd.macc.iba.faf.enums;

/**
 * 取数时间类型：按组织期间或按日期
 */
public enum TimeTypeEnum {

    PERIOD("1"),
    DATE("2"),
    ;

    private final String code;

    TimeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static TimeTypeEnum getTimeTypeEnum(String code) {
        for (TimeTypeEnum value : values()) {
            // Exact text match, so a null or unknown code gives null.
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }
}
