/*
 * Maps the elementary and composite index categories to their stored codes "0" and "1", which eq
 * matches exactly.
 */
package kd.macc.iba.faf.fas.enums;

/**
 * 指标类别：基础指标、复合指标
 */
public enum FAFIndexCategoryEnum {
    ELEMENTARY("0"),
    COMPOSITE("1");

    private final String code;

    FAFIndexCategoryEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean eq(String code) {
        return this.code.equals(code);
    }
}
