/*
 * Converts risk calculation results between raw values and display units for two unit enums.
 * conversion scales a raw value into the requested unit: it divides for magnitude units and
 * multiplies for ratio units. originalConversion reverses that and returns the raw value as a
 * plain string. The methods are stateless and independent.
 */
package kd.macc.iba.rsa.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.macc.iba.rsa.enums.AgentRiskNumericalUnitEnum;
import kd.macc.iba.rsa.enums.RiskNumericalUnitEnum;

/**
 * @Description 风险计算结果数值单位转换工具类
 */
public class UnitConversionUtil {

    /**
     * 风险计算结果值的转换
     *
     * @param value    结果数值
     * @param scale    保留小数点位数
     * @param needUnit 转换单位
     */
    public static BigDecimal conversion(BigDecimal value, int scale, RiskNumericalUnitEnum needUnit) {
        // Stays null for a unit with no case, so the caller then receives null.
        BigDecimal result = null;
        // 小数位数不能大于10
        switch (needUnit) {
            case NULL:
                result = value;
                break;
            // 千
            case THOUSAND:
                // The division keeps scale + 3 decimals, capped at 10, so precision survives the
                // shift: 12345.678 with scale 2 becomes 12.34568. The other magnitude units follow
                // the same pattern with their own powers of ten.
                result = value.divide(new BigDecimal("1000"), Math.min(scale + 3, 10), RoundingMode.HALF_UP);
                break;
            // 万
            case TENTHOUSAND:
                result = value.divide(new BigDecimal("10000"), Math.min(scale + 4, 10), RoundingMode.HALF_UP);
                break;
            // 亿
            case HUNDREDMILLION:
                result = value.divide(new BigDecimal("100000000"), Math.min(scale + 8, 10), RoundingMode.HALF_UP);
                break;
            // 百分比
            case PERCENTAGE:
                // Multiplying by 100 moves the point two places, so the scale drops by 2 but never
                // below 0. For example, 0.12345 with scale 4 gives 12.345, rounded HALF_UP to
                // 12.35.
                result = value.multiply(new BigDecimal("100")).setScale(Math.max(scale - 2, 0), RoundingMode.HALF_UP);
                break;
            // 千分比
            case PERMILLAGE:
                // Works like the percentage case with factor 1000, so the scale drops by 3; with
                // scale 2 the result is rounded to a whole number.
                result = value.multiply(new BigDecimal("1000")).setScale(Math.max(scale - 3, 0), RoundingMode.HALF_UP);
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * Counterpart for AgentRiskNumericalUnitEnum. It has no pass-through case and adds
     * hundred-thousand and million steps, and it divides TENTHOUSANDONEPERSON exactly like
     * TENTHOUSAND. Any unit without a case returns null.
     */
    public static BigDecimal conversion(BigDecimal value, int scale, AgentRiskNumericalUnitEnum needUnit) {
        BigDecimal result = null;
        switch (needUnit) {
            // 千
            case THOUSAND:
                result = value.divide(new BigDecimal("1000"), Math.min(scale + 3, 10), RoundingMode.HALF_UP);
                break;
            // 万/万人
            case TENTHOUSAND:
            case TENTHOUSANDONEPERSON:
                result = value.divide(new BigDecimal("10000"), Math.min(scale + 4, 10), RoundingMode.HALF_UP);
                break;
            // 十万
            case HUNDREDTENTHOUSAND:
                result = value.divide(new BigDecimal("100000"), Math.min(scale + 5, 10), RoundingMode.HALF_UP);
                break;
            // 百万
            case MILLION:
                result = value.divide(new BigDecimal("1000000"), Math.min(scale + 6, 10), RoundingMode.HALF_UP);
                break;
            // 亿
            case HUNDREDMILLION:
                result = value.divide(new BigDecimal("100000000"), Math.min(scale + 8, 10), RoundingMode.HALF_UP);
                break;
            // 百分比
            case PERCENTAGE:
                result = value.multiply(new BigDecimal("100")).setScale(Math.max(scale - 2, 0), RoundingMode.HALF_UP);
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * 原值换算 - 换算方式为换算为结果单位的倍数 (存原值)
     *
     * @param value        结果值
     * @param originalUnit 原值单位
     */
    public static String originalConversion(BigDecimal value, RiskNumericalUnitEnum originalUnit) {
        if (value == null) {
            return null;
        }
        BigDecimal result = null;
        switch (originalUnit) {
            case NULL:
                result = value;
                break;
            // 千
            case THOUSAND:
                // Multiplies back by the factor that conversion divided by: 1.5 in TENTHOUSAND
                // gives 15000.0, keeping the input's scale in the product.
                result = value.multiply(new BigDecimal("1000"));
                break;
            // 万
            case TENTHOUSAND:
                result = value.multiply(new BigDecimal("10000"));
                break;
            // 亿
            case HUNDREDMILLION:
                result = value.multiply(new BigDecimal("100000000"));
                break;
            // 百分比
            case PERCENTAGE:
                // 结果除以100 即为原值
                result = value.divide(new BigDecimal("100"));
                break;
            // 千分比
            case PERMILLAGE:
                // 结果除以1000 即为原值
                result = value.divide(new BigDecimal("1000"));
                break;
            default:
                break;
        }
        // Unlike conversion, a unit without a case falls back to the unchanged input rather than
        // null.
        if (result == null) {
            return value.toPlainString();
        }
        // toPlainString avoids exponent notation, so 1E+3 is written as 1000. Dividing by 100 or
        // 1000 always terminates, so the exact divide in the ratio cases cannot fail.
        return result.toPlainString();
    }

    /**
     * Reverse of the agent conversion. TENTHOUSANDONEPERSON shares the 10000 factor, and a unit
     * without a case returns the input as a plain string.
     */
    public static String originalConversion(BigDecimal value, AgentRiskNumericalUnitEnum originalUnit) {
        if (value == null) {
            return null;
        }
        BigDecimal result = null;
        switch (originalUnit) {
            // 千
            case THOUSAND:
                result = value.multiply(new BigDecimal("1000"));
                break;
            // 万/万人
            case TENTHOUSAND:
            case TENTHOUSANDONEPERSON:
                result = value.multiply(new BigDecimal("10000"));
                break;
            // 十万
            case HUNDREDTENTHOUSAND:
                result = value.multiply(new BigDecimal("100000"));
                break;
            // 百万
            case MILLION:
                result = value.multiply(new BigDecimal("1000000"));
                break;
            // 亿
            case HUNDREDMILLION:
                result = value.multiply(new BigDecimal("100000000"));
                break;
            // 百分比
            case PERCENTAGE:
                // 结果除以100 即为原值
                result = value.divide(new BigDecimal("100"));
                break;
            default:
                break;
        }
        if (result == null) {
            return value.toPlainString();
        }
        return result.toPlainString();
    }
}
