/*
 * Maps the stored dimension type codes to constants, with a lookup by code and a test for the
 * types whose values come from base data entities.
 */
package kd.macc.iba.enums;

/**
 * 维度类型（iba_dimension.dimensiontype）
 */
public enum DimensionTypeEnum {
    /** 基础资料 */
    DATABASE("1"),
    /** 辅助资料 */
    ASSISTANTDATA("2"),
    /** 期间 */
    PERIOD("3"),
    /** 日期 */
    DATE("4"),
    /** 文本 */
    OTHER("5"),
    /** 枚举 */
    DENUMS("6");

    private final String code;

    DimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 取值来自基础资料类实体的维度
     */
    public boolean isDataBaseType() {
        // Only three of the six types count: base data, assistant data and period; date, text and
        // enum dimensions return false.
        return this == DATABASE || this == ASSISTANTDATA || this == PERIOD;
    }

    /**
     * Returns null for null or an unknown code rather than a default type.
     */
    public static DimensionTypeEnum getEnum(String code) {
        for (DimensionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
