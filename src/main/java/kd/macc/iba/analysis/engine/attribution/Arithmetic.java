/*
 * Splits the change in a product of factors into one share per factor. It replaces base-period
 * values with report-period values one factor at a time, in list order. Each share is the product
 * after a replacement minus the product before it, so the shares always add up to the whole change
 * in the product.
 */
package kd.macc.iba.analysis.engine.attribution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 该类提供基于算数替代的方法计算指标贡献度。
 */
public class Arithmetic {
    
    /**
     * 针对乘法公式 Y = A * B * C 的算数替代因子分解，
     * 支持任意数量的多乘数。
     *
     * @param childIdsList      子指标ID列表
     * @param childVals0Dict    子指标基期值的字典
     * @param childValsTDict    子指标报告期值的字典
     * @return 包含每个子指标贡献度的字典
     */
    public static Map<String, Double> calculateArithmeticContributionsMultiplicative(
            List<String> childIdsList,
            Map<String, Double> childVals0Dict,
            Map<String, Double> childValsTDict) {

        // All three inputs are required. Any factor missing from the period map it is read from
        // also throws IllegalArgumentException.
        if (childIdsList == null || childVals0Dict == null || childValsTDict == null) {
            throw new IllegalArgumentException("输入参数不能为null");
        }

        Map<String, Double> contributions = new HashMap<>(10);
        int n = childIdsList.size(); // 乘数的数量

        // 1. 计算基期的总乘积 Y0
        double y0Compound = 1.0;
        for (String cid : childIdsList) {
            Double val = childVals0Dict.get(cid);
            if (val == null) {
                throw new IllegalArgumentException("基期数据中缺少子指标: " + cid);
            }
            y0Compound *= val;
        }

        double yPrevStep = y0Compound; // 从 Y0 开始

        // Example with base A=2, B=3 and report A=4, B=5: Y0=6, step 0 gives 4*3=12 so A gets 6,
        // and step 1 gives 4*5=20 so B gets 8. Reversing the list gives B 4 and A 10, so the
        // results depend on list order.
        for (int i = 0; i < n; i++) {
            String childId = childIdsList.get(i);
            
            // 2. 计算当前替换步骤后的乘积 Y_i
            double yNextCompound = 1.0;
            for (int j = 0; j < n; j++) {
                String cidInner = childIdsList.get(j);
                double valueToUse;
                // 按照定义，因子j <= i 使用报告期值，否则使用基期值
                if (j <= i) {
                    Double val = childValsTDict.get(cidInner);
                    if (val == null) throw new IllegalArgumentException("报告期数据中缺少子指标: " + cidInner);
                    valueToUse = val;
                } else {
                    Double val = childVals0Dict.get(cidInner);
                    if (val == null) throw new IllegalArgumentException("基期数据中缺少子指标: " + cidInner);
                    valueToUse = val;
                }
                yNextCompound *= valueToUse;
            }

            // 3. 计算贡献值: Y_i - Y_{i-1}
            double contribution = yNextCompound - yPrevStep;
            // A repeated ID overwrites its earlier share, and an empty list returns an empty map.
            contributions.put(childId, contribution);
            
            // 更新上一步的值
            yPrevStep = yNextCompound;
        }
        
        return contributions;
    }
}
