/*
 * Computes metric values from a tree definition. A LEAF metric, or a metric with no definition,
 * takes its value from the leaf values (any number, read as a double). Every other metric is
 * computed from its children's values, in the order of its "children" list, by
 * Formulation.applyFormula. Values that can't be computed are left out of the result.
 */
package kd.macc.iba.analysis.engine.attribution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValueCalculator {

    /**
     * Computes the value of every metric in the tree, sharing one memo across the whole tree.
     */
    public static Map<String, Double> calculateAllMetricValues(
            Map<String, Map<String, Object>> treeDef, Map<String, Double> leafValues) {
        Map<String, Double> memo = new HashMap<>();
        for (String metricId : treeDef.keySet()) {
            calculateMetricValueFromTree(metricId, treeDef, leafValues, memo);
        }
        Map<String, Double> allValues = new HashMap<>();
        for (Map.Entry<String, Double> entry : memo.entrySet()) {
            if (entry.getValue() != null) {
                allValues.put(entry.getKey(), entry.getValue());
            }
        }
        return allValues;
    }

    /**
     * Computes one metric's value, recursing into its children and remembering each value in memo.
     * Returns null when a leaf value is missing or the formula can't be applied.
     */
    public static Double calculateMetricValueFromTree(
            String metricId, Map<String, Map<String, Object>> treeDef,
            Map<String, Double> leafValues, Map<String, Double> memo) {
        if (memo.containsKey(metricId)) {
            return memo.get(metricId);
        }
        Map<String, Object> metricDef = treeDef.get(metricId);
        Double value;
        if (metricDef == null || "LEAF".equals(metricDef.get("formula_type"))) {
            Object raw = ((Map<?, ?>) leafValues).get(metricId);
            value = raw instanceof Number ? Double.valueOf(((Number) raw).doubleValue()) : null;
        } else {
            List<String> childIds = (List<String>) metricDef.getOrDefault("children", new ArrayList<>());
            List<Double> childValues = new ArrayList<>(childIds.size());
            for (String childId : childIds) {
                childValues.add(calculateMetricValueFromTree(childId, treeDef, leafValues, memo));
            }
            value = Formulation.applyFormula(metricId, childValues, metricDef);
        }
        memo.put(metricId, value);
        return value;
    }
}
