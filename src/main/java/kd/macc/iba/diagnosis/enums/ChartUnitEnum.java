/*
 * The display unit of an agent index (iba_agentindex field chartunit): the stored value, the
 * symbol shown after a number and the divisor a value is shown with.
 */
package kd.macc.iba.diagnosis.enums;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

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

    /**
     * A value shown in this unit: a percentage (times 100) or divided by the unit's divisor, rounded
     * half up to the precision, with thousands separators; empty for null.
     */
    public String convertFormat(BigDecimal value, int precision) {
        if (value == null) {
            return "";
        }
        BigDecimal shown = this == PERCENT ? value.multiply(BigDecimal.valueOf(100)) : value.divide(divide, precision + 6, RoundingMode.HALF_UP);
        shown = shown.setScale(precision, RoundingMode.HALF_UP);
        StringBuilder pattern = new StringBuilder("#,##0");
        if (precision > 0) {
            pattern.append('.');
            for (int i = 0; i < precision; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString()).format(shown);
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
