/*
 * The display unit of an agent index (iba_agentindex field chartunit): the stored value, the
 * symbol shown after a number and the divisor a value is shown with.
 */
package kd.macc.iba.diagnosis.enums;

import java.math.BigDecimal;

public enum ChartUnitEnum {

    NOTHING("0", "", BigDecimal.ONE),
    PERCENT("1", "%", BigDecimal.ONE),
    THOUSAND("2", "千", new BigDecimal("1000")),
    TEN_THOUSAND("3", "万", new BigDecimal("10000")),
    MILLION("4", "百万", new BigDecimal("1000000")),
    HUNDRED_MILLION("5", "亿", new BigDecimal("100000000"));

    private final String value;
    private final String name;
    private final BigDecimal divide;

    ChartUnitEnum(String value, String name, BigDecimal divide) {
        this.value = value;
        this.name = name;
        this.divide = divide;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getDivide() {
        return divide;
    }

    /** The unit stored as this value; NOTHING for an empty or unknown value. */
    public static ChartUnitEnum getChartUnitEnum(Object value) {
        String v = value == null ? null : String.valueOf(value);
        for (ChartUnitEnum unit : values()) {
            if (unit.value.equals(v)) {
                return unit;
            }
        }
        return NOTHING;
    }
}
