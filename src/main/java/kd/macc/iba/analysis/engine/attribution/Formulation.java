/*
 * Computes a parent metric's value from its children's values according to the definition's
 * formula type: a signed sum, a product or a two-term quotient. Most bad input is logged and
 * answered with null. A leaf definition throws instead, since leaf values are expected to come
 * from the input data.
 */
package kd.macc.iba.analysis.engine.attribution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.LogFactory;

/**
 * 根据公式和子项数据计算父指标的值。
 */
public class Formulation {

    // 定义一个用于判断除数是否为零或极小的阈值
    private static final double DIVISION_EPSILON = 1e-12;

    /**
     * 应用公式计算父指标值。
     *
     * @param parentMetricId             父指标的编码。
     * @param childValues                子指标值的列表，顺序与 metricDef['children'] 一致。
     * @param metricDef                  父指标的定义，包含 'formula_type' 和可能的 'child_signs'。
     * @return 计算得到的父指标值。如果发生错误，返回null。
     * @throws IllegalArgumentException 如果对叶子节点调用此方法。
     */
    public static Double applyFormula(
            String parentMetricId,
            List<Double> childValues,
            Map<String, Object> metricDef) {

        // Null inputs return null instead of throwing, so callers must handle a null result.
        if (parentMetricId == null || childValues == null || metricDef == null) {
            LogFactory.getLog(ValueCalculator.class).error("错误 (applyFormula): 输入参数不能为空。");
            return null;
        }

        // Checked before the switch because switching on a null string would throw.
        String formulaType = (String) metricDef.get("formula_type"); // 从 formula_type 获取类型
        if (formulaType == null) {
            LogFactory.getLog(ValueCalculator.class).error("错误 (applyFormula): 指标 " + parentMetricId + " 的定义中缺少 'formula_type'。");
            return null;
        }

        switch (formulaType) {
            case "ADDITIVE_SUBTRACTIVE":
                Double additiveResult = 0.0;
                List<String> childIds = (List<String>) metricDef.get("children");
                Map<String, Integer> childSigns = (Map<String, Integer>) metricDef.get("child_signs");

                if (childIds == null) {
                     LogFactory.getLog(ValueCalculator.class).error("错误 (applyFormula): ADDITIVE_SUBTRACTIVE 指标 " + parentMetricId + " 缺少 'children' 定义。");
                     return null;
                }
                // Without a sign map every child is added. The fallback map is local and is never
                // written into the definition.
                if (childSigns == null) { // 如果 child_signs 未提供，假定所有子项为 +1
                    childSigns = new HashMap<>(childIds.size());
                    for (String id : childIds) childSigns.put(id, 1);
                }


                // Values are paired with child IDs by position, so the counts must match. Example:
                // children a and b with b signed -1 and values 10 and 3 give 7.
                if (childValues.size() != childIds.size()) {
                    LogFactory.getLog(ValueCalculator.class).error("错误 (applyFormula): 指标 " + parentMetricId + " 的子项值数量 (" + childValues.size() +
                          ") 与定义 (" + childIds.size() + ") 不符。");
                    return null;
                }

                for (int i = 0; i < childValues.size(); i++) {
                    Double val = childValues.get(i);
                    if (val == null) {
                        LogFactory.getLog(ValueCalculator.class).error("警告 (applyFormula): 指标 " + parentMetricId + " 的加减法计算中遇到null子值。");
                        return null;
                    }
                    String childId = childIds.get(i);
                    // A child missing from a supplied sign map counts as +1.
                    int sign = childSigns.getOrDefault(childId, 1); // 安全地获取符号
                    additiveResult += sign * val;
                }
                return additiveResult;

            case "MULTIPLICATIVE":
                // No size check here: an empty list gives 1.0, and any null value stops the
                // calculation.
                double multiplicativeResult = 1.0;
                for (Double val : childValues) {
                    if (val == null) {
                        LogFactory.getLog(ValueCalculator.class).error("警告 (applyFormula): 指标 " + parentMetricId + " 的乘法计算中遇到null子值。");
                        return null;
                    }
                    multiplicativeResult *= val;
                }
                return multiplicativeResult;

            case "DIVISION":
                // Exactly two values are required: the first is the numerator and the second the
                // denominator.
                if (childValues.size() != 2) {
                    LogFactory.getLog(ValueCalculator.class).error("错误 (applyFormula): 除法指标 " + parentMetricId + " 应有2个子项，实际有 " + childValues.size() + " 个。");
                    return null;
                }
                Double numeratorVal = childValues.get(0);
                Double denominatorVal = childValues.get(1);

                if (numeratorVal == null || denominatorVal == null) {
                    LogFactory.getLog(ValueCalculator.class).error("警告 (applyFormula): 除法指标 " + parentMetricId + " 的分子或分母为null。");
                    return null;
                }

                // 检查分母是否接近零
                if (Math.abs(denominatorVal) < DIVISION_EPSILON) {
                    // Example: 0/0 gives 0.0, 5 over a denominator of 1e-13 gives positive
                    // infinity, and 5 over -1e-13 gives negative infinity, because the sign
                    // follows numerator times denominator.
                    if (Math.abs(numeratorVal) < DIVISION_EPSILON) {
                        return 0.0; // 0/0 定义为0
                    }
                    // 分子不为零时，除以接近零的分母，结果趋向于带符号的无穷大
                    return Math.copySign(Double.POSITIVE_INFINITY, numeratorVal * denominatorVal);
                }
                return numeratorVal / denominatorVal;

            // Unlike the other error cases, a leaf throws IllegalArgumentException rather than
            // returning null.
            case "LEAF":
                // 叶子节点的值从输入数据中获取，不应调用此方法。
                throw new IllegalArgumentException("不应为叶子节点 " + parentMetricId + " 调用 applyFormula。叶子节点的值应直接从输入数据中获取。");

            default:
                // Unknown formula types log and return null.
                LogFactory.getLog(ValueCalculator.class).error("错误 (applyFormula): 未知的公式类型 '" + formulaType + "' 用于指标 " + parentMetricId + "。");
                return null;
        }
    }
}
