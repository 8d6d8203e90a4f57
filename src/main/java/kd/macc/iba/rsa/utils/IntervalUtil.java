/*
 * Tests a number against an interval text as the risk items' trigger ranges are written: "[a, b)",
 * "(-∞, b)", "[a, +∞)" and so on; "[" and "]" include the bound, "(" and ")" exclude it, a bound
 * holding "∞" is open on its side, and the comma may be full-width.
 */
package kd.macc.iba.rsa.utils;

import java.math.BigDecimal;

public class IntervalUtil {

    private IntervalUtil() {
    }

    public static boolean isInTheInterval(String value, String interval) {
        String text = interval.trim();
        char open = text.charAt(0);
        char close = text.charAt(text.length() - 1);
        String[] bounds = text.substring(1, text.length() - 1).split("[,，]");
        BigDecimal number = new BigDecimal(value.trim());
        String low = bounds[0].trim();
        String high = bounds[1].trim();
        if (!low.contains("∞")) {
            int c = number.compareTo(new BigDecimal(low));
            if (c < 0 || (c == 0 && open == '(')) {
                return false;
            }
        }
        if (!high.contains("∞")) {
            int c = number.compareTo(new BigDecimal(high));
            if (c > 0 || (c == 0 && close == ')')) {
                return false;
            }
        }
        return true;
    }
}
