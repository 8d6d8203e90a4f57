/*
 * Maps the stored one-digit data type codes of data service fields to constants, with a lookup
 * from a code back to its constant.
 */
package kd.macc.iba.enums;

/**
 * 数据服务字段的数据类型（数据服务字段分录 datatype / originaldatatype 的编码）
 */
public enum DataServiceTypeEnum {
    /** 文本 */
    STRING("0"),
    /** 整数 */
    INT("1"),
    /** 数值 */
    NUMBER("2"),
    /** 日期 */
    DATE("3"),
    /** 日期时间 */
    DATETIME("4"),
    /** 布尔 */
    BOOLEAN("5");

    private final String code;

    DataServiceTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Scans the six constants in order; an unknown code or null gives null, so callers must check
     * the result.
     */
    public static DataServiceTypeEnum getEnumByCode(String code) {
        for (DataServiceTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
