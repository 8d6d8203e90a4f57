/*
 * The two precisions of a date dimension, stored as "date" or "datetime".
 */
package kd.macc.iba.faf.enums;

/**
 * 日期维度的取值精度（iba_dimension.datetype）
 */
public enum FAFDimensionDateTypeEnum {
    DATE("date"),
    DATETIME("datetime");

    private final String code;

    FAFDimensionDateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matching is exact and case-sensitive, so "DATE" or null gives null.
     */
    public static FAFDimensionDateTypeEnum getEnum(String code) {
        for (FAFDimensionDateTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
