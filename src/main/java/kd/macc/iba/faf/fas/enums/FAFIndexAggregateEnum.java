/*
 * Maps each aggregation method to the code stored on an index; eq compares that code exactly, so a
 * different case or null never matches.
 */
package kd.macc.iba.faf.fas.enums;

/**
 * 基础指标取值方式
 */
public enum FAFIndexAggregateEnum {
    SUM("sum"),
    COUNT("count"),
    AVERAGE("avg"),
    MAX("max"),
    MIN("min"),
    LIST("list");

    private final String code;

    FAFIndexAggregateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean eq(String code) {
        return this.code.equals(code);
    }
}
