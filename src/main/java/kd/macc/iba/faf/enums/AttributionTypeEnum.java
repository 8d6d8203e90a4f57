/*
 * Comparison modes of an attribution, each keyed by a lowercase text code. getEnumByCode scans the
 * constants for the one that matches.
 */
package kd.macc.iba.faf.enums;

/**
 * 维度归因的对比方式：同比、环比、预实对比
 */
public enum AttributionTypeEnum {
    YEAR("year"),
    MONTH("month"),
    BUDGET("budget");

    private final String code;

    AttributionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 未知编码返回 null
     */
    public static AttributionTypeEnum getEnumByCode(String code) {
        // A null code also gives null, because value.code.equals(null) is false for every
        // constant.
        for (AttributionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
