/*
 * Number display helpers of the agent side.
 */
package kd.macc.iba.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * A ratio shown as a percentage with two decimals: "0.1234" gives "12.34%". An empty value, or
     * one that is not a number, comes back unchanged.
     */
    public static String processPercentageValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return value;
        }
        try {
            BigDecimal ratio = new BigDecimal(value.trim());
            return ratio.multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP).toPlainString() + "%";
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
