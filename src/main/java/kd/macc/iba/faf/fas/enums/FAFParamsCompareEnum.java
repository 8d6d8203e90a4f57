/*
 * Maps each dimension filter comparison to its stored code.
 */
package kd.macc.iba.faf.fas.enums;

/**
 * 维度过滤的比较方式：包含、日期区间、匹配系统变量
 */
public enum FAFParamsCompareEnum {
    COMPARE_IN_0("0"),
    COMPARE_DATE_BETWEEN_AND_1("1"),
    COMPARE_MATCHING_A("A");

    private final String code;

    FAFParamsCompareEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Compares with String.equals, so only a String code can match; a Character or a number never
     * does.
     */
    public boolean eq(Object code) {
        return this.code.equals(code);
    }
}
