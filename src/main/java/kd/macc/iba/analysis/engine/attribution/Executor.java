/*
 * Walks a metric's lineage from the given metric downward. At each computed metric it splits the
 * parent's change among its direct children, stores one result entry per child, then repeats for
 * every child that has a definition and is not a leaf. Sum and difference formulas use
 * sign-weighted child changes from Delta. Product and quotient formulas use LMDI when every value
 * is positive and arithmetic substitution otherwise, and a quotient is treated as the numerator
 * times the inverse denominator. The definition and value maps are shared, read-only inputs for
 * the whole recursion, and the level grows by one per step down.
 */
package kd.macc.iba.analysis.engine.attribution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.LogFactory;

/**
 * 公式法归因分析器。
 * <p>
 * 通过递归遍历从根节点到叶节点的指标血缘关系，其中每个非叶节点指标都根据其公式和子节点贡献被分解。
 * 此过程将贡献分解到数据模型的细粒度层次上，以访问每个节点的数据。
 * 在每一层，该方法执行两个主要操作：
 * <ol>
 *   <li>计算直接子指标对父指标变化的贡献。</li>
 *   <li>对其直接子指标递归分解，如果该子指标本身也是一个非叶节点。</li>
 * </ol>
 */
public class Executor {

    /**
     * These strings must match the values stored under "formula_type" in each definition map.
     */
    private static final String FORMULA_TYPE_LEAF = "LEAF";
    private static final String FORMULA_TYPE_ADDITIVE_SUBTRACTIVE = "ADDITIVE_SUBTRACTIVE";
    private static final String FORMULA_TYPE_MULTIPLICATIVE = "MULTIPLICATIVE";
    private static final String FORMULA_TYPE_DIVISION = "DIVISION";
    
    /**
     * Used both to detect near-zero denominators and to avoid dividing by a near-zero parent
     * change when computing percentages.
     */
    private static final double EPSILON = 1e-9; // 容差值，用于处理浮点数比较

    /**
     * 执行公式法归因分析。
     *
     * @param metricId                    要分解的根指标 ID。
     * @param lineageDefinitionsToUse     指标的LINEAGE定义。
     * @param allValuesBase               预计算的基期所有指标值。
     * @param allValuesCurrent            预计算的报告期所有指标值。
     * @param dimensionContextTuple       当前的维度排列组合。
     * @param analysisRunId               本次分析运行的唯一ID。
     * @param currentLevel                当前递归深度。
     */
    public static void runFormulaicAttributionWithData(
            String metricId,
            Map<String, Map<String, Object>> lineageDefinitionsToUse,
            Map<String, Double> allValuesBase,
            Map<String, Double> allValuesCurrent,
            List<String> dimensionContextTuple,
            String analysisRunId,
            int currentLevel) {
        
        Map<String, Object> metricDef = lineageDefinitionsToUse.get(metricId);
        
        // A missing definition or period value logs and returns, so nothing is stored for this
        // metric or anything below it.
        if (metricDef == null) {
            LogFactory.getLog(ValueCalculator.class).error("错误: 指标 '" + metricId + "' 未在血缘中定义。");
            return;
        }

        String metricName = (String) metricDef.getOrDefault("name", metricId);
        
        Double parentVal0Obj = allValuesBase.get(metricId);
        Double parentValTObj = allValuesCurrent.get(metricId);
        
        if (parentVal0Obj == null || parentValTObj == null) {
            LogFactory.getLog(ValueCalculator.class).error("错误: 指标 '" + metricName + "' (" + metricId + ") 的周期数据不完整 (基期: " + parentVal0Obj + ", 当期: " + parentValTObj + ")。");
            return;
        }

        double parentVal0 = parentVal0Obj;
        double parentValT = parentValTObj;
        // For example, base 80 and current 100 give a change of 20, which is the amount split
        // among the children.
        double parentChange = parentValT - parentVal0;

        // A leaf returns only after its values have been checked; its own entry was already
        // written by its parent's loop.
        if (FORMULA_TYPE_LEAF.equals(metricDef.get("formula_type"))) {
            return;
        }

        // Order matters: for a quotient the first child is the numerator and the second the
        // denominator, and for a product the order fixes the substitution order.
        List<String> originalChildIds = (List<String>) metricDef.getOrDefault("children", new ArrayList<>());
        
        if (originalChildIds.isEmpty()) {
            LogFactory.getLog(Executor.class).warn("警告: 指标 '" + metricName + "' (" + metricId + ") 被定义为计算类型但没有子指标。");
            return;
        }

        // An unrecognised formula type leaves this map empty, which ends processing at the empty
        // check below.
        Map<String, Double> contributionsAbs = new HashMap<>(); 
        String attributionMethod = "UNKNOWN";
        String formulaType = (String) metricDef.get("formula_type");
            
        if (FORMULA_TYPE_ADDITIVE_SUBTRACTIVE.equals(formulaType)) {
            attributionMethod = "DELTA";
            Map<String, Double> childChangesDict = new HashMap<>(originalChildIds.size());
            Map<String, Integer> childSignsDictFromDef = (Map<String, Integer>) metricDef.get("child_signs");
            
            Map<String, Integer> childSignsDict = childSignsDictFromDef != null ? childSignsDictFromDef : new HashMap<>();

            for (String childId : originalChildIds) {
                Double cVal0 = allValuesBase.get(childId);
                Double cValT = allValuesCurrent.get(childId);
                
                // A child lacking either period value counts as no change rather than stopping the
                // run.
                double change = (cValT != null && cVal0 != null) ? (cValT - cVal0) : 0.0;
                childChangesDict.put(childId, change);

                // Children without an explicit sign are given +1 before Delta runs.
                childSignsDict.putIfAbsent(childId, 1);
            }
            contributionsAbs = Delta.calculateDeltaContributions(parentChange, childChangesDict, childSignsDict);
            
        } else if (FORMULA_TYPE_MULTIPLICATIVE.equals(formulaType) || FORMULA_TYPE_DIVISION.equals(formulaType)) {
            
            Map<String, Double> childVals0Dict = new HashMap<>();
            Map<String, Double> childValsTDict = new HashMap<>();
            List<String> childIdsListForCalc = new ArrayList<>(); 
            boolean isDivision = FORMULA_TYPE_DIVISION.equals(formulaType);

            if (isDivision) {
                // With fewer than two children nothing is stored. Children beyond the second are
                // not used in the split and are later stored with contribution 0.
                if (originalChildIds.size() < 2) {
                    LogFactory.getLog(ValueCalculator.class).error("错误: 除法指标 '" + metricName + "' 必须恰好有两个子指标。");
                    return;
                }
                
                String numeratorId = originalChildIds.get(0);
                String denominatorId = originalChildIds.get(1);

                Double numVal0 = allValuesBase.get(numeratorId);
                Double numValT = allValuesCurrent.get(numeratorId);
                Double denVal0 = allValuesBase.get(denominatorId);
                Double denValT = allValuesCurrent.get(denominatorId);

                // This check only logs; the zero case itself is handled by the null inverse below.
                if ((denVal0 != null && Math.abs(denVal0) < EPSILON) || (denValT != null && Math.abs(denValT) < EPSILON)) {
                     LogFactory.getLog(ValueCalculator.class).error("警告: 除法指标 '" + metricName + "' 的分母在基期或当期接近零，可能导致计算错误。");
                }

                childIdsListForCalc.add(numeratorId);
                childVals0Dict.put(numeratorId, numVal0);
                childValsTDict.put(numeratorId, numValT);

                // 分母以倒数形式参与乘法分解
                String invDenominatorIdInternal = "_inv_" + denominatorId;
                childIdsListForCalc.add(invDenominatorIdInternal);
                
                // Example: a denominator of 4 gives 0.25. A missing or near-zero denominator gives
                // null, which also rules out LMDI.
                Double invDenVal0 = (denVal0 != null && Math.abs(denVal0) > EPSILON) ? Double.valueOf(1.0 / denVal0) : null;
                Double invDenValT = (denValT != null && Math.abs(denValT) > EPSILON) ? Double.valueOf(1.0 / denValT) : null;
                
                childVals0Dict.put(invDenominatorIdInternal, invDenVal0);
                childValsTDict.put(invDenominatorIdInternal, invDenValT);

            } else if (FORMULA_TYPE_MULTIPLICATIVE.equals(formulaType)) {
                childIdsListForCalc = new ArrayList<>(originalChildIds);
                for (String childId : originalChildIds) {
                    childVals0Dict.put(childId, allValuesBase.get(childId));
                    childValsTDict.put(childId, allValuesCurrent.get(childId));
                }
            }
            
            // LMDI needs both parent values strictly positive and every factor value, inverse
            // included, present and above zero. For example, a parent moving from -5 to 10 falls
            // back to arithmetic substitution.
            boolean canUseLmdi = parentVal0 > 0 && parentValT > 0;
            if (canUseLmdi) {
                canUseLmdi = allValuesPositive(childVals0Dict) && allValuesPositive(childValsTDict);
            }
            
            if (canUseLmdi) {
                attributionMethod = "LMDI";
                Map<String, Double> tempContributions = LMDI.calculateLMDIContributions(
                        parentVal0, parentValT, childIdsListForCalc, childVals0Dict, childValsTDict);
                // A null result becomes an empty map, which means no entries are stored.
                contributionsAbs = (tempContributions != null) ? tempContributions : new HashMap<>();
            } else {
                if (childVals0Dict.containsValue(null) || childValsTDict.containsValue(null)) {
                    LogFactory.getLog(Executor.class).error("错误: 指标 '" + metricName + "' (" + metricId + ") 的因子周期数据不完整或分母接近零，无法分解。");
                    return;
                }
                attributionMethod = "ARITHMETIC_SUBSTITUTION";
                Map<String, Double> tempContributions = Arithmetic.calculateArithmeticContributionsMultiplicative(
                        childIdsListForCalc, childVals0Dict, childValsTDict); 
                contributionsAbs = (tempContributions != null) ? tempContributions : new HashMap<>();
            }
            
            // Re-keys the inverse's share to the real denominator ID, because the storing loop
            // looks contributions up by the original child IDs.
            if (isDivision) {
                Map<String, Double> mappedContributions = new HashMap<>();
                mappedContributions.put(originalChildIds.get(0), contributionsAbs.getOrDefault(originalChildIds.get(0), 0.0)); 
                String invDenIdInternal = "_inv_" + originalChildIds.get(1);
                mappedContributions.put(originalChildIds.get(1), contributionsAbs.getOrDefault(invDenIdInternal, 0.0)); 
                contributionsAbs = mappedContributions;
            }
        }

        if (contributionsAbs.isEmpty()) {
            return; 
        }

        // Every original child gets an entry, and a child absent from the contributions map is
        // stored with 0.
        for (String childId : originalChildIds) {
            double contribAbs = contributionsAbs.getOrDefault(childId, 0.0);
            // Example: a contribution of 6 out of a change of 20 is 30 percent. When the parent
            // barely changed, the percentage is 0 to avoid dividing by a near-zero value.
            double contribPct = (Math.abs(parentChange) > EPSILON) ? (contribAbs / parentChange * 100) : 0.0;

            Map<String, Object> childMetricDef = lineageDefinitionsToUse.get(childId);
            // A child with no definition is not marked as a leaf, but it is also not recursed
            // into.
            boolean isLeafChild = (childMetricDef != null && FORMULA_TYPE_LEAF.equals(childMetricDef.get("formula_type")));

            Double childBaseVal = allValuesBase.get(childId);
            Double childCurrVal = allValuesCurrent.get(childId);

            ResultStorage.storeAttributionResultEntry(
                analysisRunId, metricId, childId,
                parentVal0, parentValT, parentChange,
                contribAbs, contribPct,
                attributionMethod, currentLevel,
                dimensionContextTuple,
                lineageDefinitionsToUse,
                isLeafChild,
                childBaseVal, 
                childCurrVal  
            );

            // Recursion happens right after the child's own entry is stored, so entries are
            // produced depth-first in child order.
            if (!isLeafChild && childMetricDef != null) {
                runFormulaicAttributionWithData(
                        childId, lineageDefinitionsToUse, allValuesBase, allValuesCurrent,
                        dimensionContextTuple, analysisRunId, currentLevel + 1 // 递归时层级加1
                );
            }
        }
    }
    
    /**
     * 检查字典中的值是否全部为正数
     */
    private static boolean allValuesPositive(Map<String, Double> values) {
        // An empty map counts as all positive, while a null value counts as not positive.
        if (values == null || values.isEmpty()) return true;
        for (Double value : values.values()) {
            if (value == null || value <= 0) return false;
        }
        return true;
    }
}
