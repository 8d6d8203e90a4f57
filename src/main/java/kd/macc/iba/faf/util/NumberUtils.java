/*
 * Null-skipping BigDecimal sum.
 */
package kd.macc.iba.faf.util;

import java.math.BigDecimal;

/**
 * 数值工具
 */
public class NumberUtils {

    /**
     * 求和，跳过 null；全为 null 时返回 null
     */
    public static BigDecimal sum(BigDecimal... values) {
        BigDecimal result = null;
        for (BigDecimal value : values) {
            if (value != null) {
                // Stays null until the first non-null value: sum(null, 2, 3) is 5, and sum() is
                // null.
                result = result == null ? value : result.add(value);
            }
        }
        return result;
    }
}
