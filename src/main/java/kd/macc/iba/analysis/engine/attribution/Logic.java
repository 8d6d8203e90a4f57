/*
 * Runs a full attribution request. It validates the metric tree, computes every metric's base and
 * current value, starts the formulaic attribution for the top metric and reads the flat results
 * back from ResultStorage under a fresh run id. It then scores each metric's sensitivity by
 * bumping its current value 1 percent and recomputing the top metric. Finally it groups the flat
 * results by parent id and nests them recursively into a tree of nodes rooted at the top metric.
 * ResultStorage is shared static state and is cleared at the start of every run.
 */
package kd.macc.iba.analysis.engine.attribution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Logic {
    private static final double EPSILON = 1e-9;

    /**
     * Builds one node from the computed values and sensitivity, then recurses into each child
     * listed under this parent in allResultsMap. A metric with no results under its id becomes a
     * node with an empty contributors list.
     */
    private static Map<String, Object> buildAttributionTree(
            String parentId,
            Map<String, List<Map<String, Object>>> allResultsMap,
            Map<String, Double> allValuesBase,
            Map<String, Double> allValuesCurrent,
            Map<String, Map<String, Object>> treeDef,
            Map<String, Double> sensitivities,
            double topMetricTotalChange) {

        Map<String, Object> node = new LinkedHashMap<>();
        node.put("metric_id", parentId);
        node.put("metric_name", Relationships.getMetricName(parentId,  treeDef));
        node.put("base_value", allValuesBase.get(parentId));
        node.put("current_value", allValuesCurrent.get(parentId));

        // Missing values count as 0.0 here, while base_value and current_value above stay null.
        double totalChange = allValuesCurrent.getOrDefault(parentId, 0.0) - allValuesBase.getOrDefault(parentId, 0.0);
        node.put("total_change", totalChange);
        node.put("sensitivity_score", sensitivities.get(parentId));
        node.put("contributors", new ArrayList<Map<String, Object>>());

        List<Map<String, Object>> childContributions = allResultsMap.getOrDefault(parentId, new ArrayList<>());

        if (childContributions.isEmpty()) {
            return node;
        }

        List<Map<String, Object>> contributorsList = (List<Map<String, Object>>) node.get("contributors");

        for (Map<String, Object> childData : childContributions) {
            String childId = (String) childData.get("child_id");
            Map<String, Object> childNodeTree = buildAttributionTree(
                    childId, allResultsMap, allValuesBase, allValuesCurrent,
                    treeDef, sensitivities, topMetricTotalChange
            );

            // These values come from the parent's result entry rather than the child's own, so the
            // top node never receives them.
            Double absoluteContribution = (Double) childData.get("contrib_abs");
            childNodeTree.put("absolute_contribution", absoluteContribution);

            double percentageContribution = 0.0;
            // Percentages are relative to the top metric's total change, not the direct parent's,
            // and are rounded to two decimals. Example: a contribution of 5 against a top change
            // of 20 gives 25.0. A zero top change or a missing contribution leaves 0.0.
            if (Math.abs(topMetricTotalChange) > EPSILON && absoluteContribution != null) {
                percentageContribution = (absoluteContribution / topMetricTotalChange) * 100.0;
                percentageContribution = Math.round(percentageContribution * 100.0) / 100.0;
            }
            childNodeTree.put("percentage_contribution", percentageContribution);
            contributorsList.add(childNodeTree);
        }
        return node;
    }

    /**
     * Requires tree_definition, leaf_values_base, leaf_values_current and top_metric_id. Any
     * missing one, or a failed tree validation, throws IllegalArgumentException.
     */
    public static Map<String, Object> runAttributionAnalysis(Map<String, Object> requestData) {
        if (requestData == null) {
            throw new IllegalArgumentException("请求数据不能为空。");
        }

        Map<String, Map<String, Object>> treeDef = (Map<String, Map<String, Object>>) requestData.get("tree_definition");
        if (treeDef == null) {
            throw new IllegalArgumentException("请求数据中缺少 'tree_definition'。");
        }

        // Any validation failure is rewrapped so callers see a single exception type, with the
        // original kept as the cause.
        try {
            TreeValidator.validateTreeDefinition(treeDef);
        } catch (Exception e) {
            throw new IllegalArgumentException("指标树结构验证失败: " + e.getMessage(), e);
        }

        Map<String, Double> leafValuesBase = (Map<String, Double>) requestData.get("leaf_values_base");
        Map<String, Double> leafValuesCurrent = (Map<String, Double>) requestData.get("leaf_values_current");
        String topMetricId = (String) requestData.get("top_metric_id");

        if (leafValuesBase == null || leafValuesCurrent == null || topMetricId == null) {
            throw new IllegalArgumentException("请求数据缺少必需字段: leaf_values_base, leaf_values_current, 或 top_metric_id。");
        }

        Map<String, Double> allValuesBase = ValueCalculator.calculateAllMetricValues(treeDef, leafValuesBase);
        Map<String, Double> allValuesCurrent = ValueCalculator.calculateAllMetricValues(treeDef, leafValuesCurrent);

        double topMetricTotalChange = allValuesCurrent.getOrDefault(topMetricId, 0.0) - allValuesBase.getOrDefault(topMetricId, 0.0);

        String runId = "run_" + UUID.randomUUID().toString();
        List<Map<String, Object>> allResultsFlatList;
        synchronized (Logic.class) {
            // Clearing first discards the entries of every earlier run; the lock keeps another
            // run from clearing this one's entries before they are read.
            ResultStorage.clearStoredResults();

            List<String> initialDims = Collections.singletonList("Overall");
            Executor.runFormulaicAttributionWithData(
                    topMetricId, treeDef, allValuesBase, allValuesCurrent,
                    initialDims, runId, 0
            );

            allResultsFlatList = ResultStorage.getResultsForRun(runId);
        }

        Map<String, Double> sensitivities = new HashMap<>();
        Double baseTopValue = allValuesCurrent.get(topMetricId);

        // Sensitivity is measured against current-period values. A metric whose value, or whose
        // top metric's value, is null or near zero gets 0.0, because no percentage change can be
        // formed.
        for (String nodeId : treeDef.keySet()) {
            Double originalValue = allValuesCurrent.get(nodeId);
            if (originalValue == null || Math.abs(originalValue) < EPSILON || baseTopValue == null || Math.abs(baseTopValue) < EPSILON) {
                sensitivities.put(nodeId, 0.0);
                continue;
            }

            double perturbationFactor = 1.01;
            double perturbedValue = originalValue * perturbationFactor;

            // The copies keep treeDef and leafValuesCurrent unchanged for later iterations and for
            // the tree built afterwards.
            Map<String, Map<String, Object>> tempTreeDef = DeepCopyUtil.deepCopy(treeDef);

            Map<String, Double> simLeafValues = DeepCopyUtil.deepCopy(leafValuesCurrent);

            if (tempTreeDef.containsKey(nodeId)) {
                Map<String, Object> nodeDef = tempTreeDef.get(nodeId);
                if (nodeDef != null) {
                    // The node is marked LEAF in the copy and given the bumped value in
                    // simLeafValues, so it is evaluated as an input rather than from its children.
                    nodeDef.put("formula_type", "LEAF");
                }
            }
            simLeafValues.put(nodeId, perturbedValue);

            Double perturbedTopValue = ValueCalculator.calculateMetricValueFromTree(
                    topMetricId, tempTreeDef, simLeafValues, new HashMap<>()
            );

            if (perturbedTopValue != null) {
                // Example: a top value of 1000 becoming 1005 is a 0.5 percent change. Divided by
                // the 0.01 bump that is 50, and times 100 it gives a score of 5000, rounded to
                // four decimals.
                double outputPctChange = ((perturbedTopValue - baseTopValue) / baseTopValue) * 100.0;
                double sensitivityScore = (outputPctChange / (perturbationFactor - 1)) * 100.0;
                sensitivityScore = Math.round(sensitivityScore * 10000.0) / 10000.0;
                sensitivities.put(nodeId, sensitivityScore);
            } else {
                // A failed recomputation stores null, unlike the 0.0 used for skipped metrics.
                sensitivities.put(nodeId, null);
            }
        }

        Map<String, List<Map<String, Object>>> allResultsMap = new HashMap<>();
        // Grouping by parent_id lets the recursive builder find each parent's children in one
        // lookup; entries keep their stored order within each group.
        for (Map<String, Object> res : allResultsFlatList) {
            String parentId = (String) res.get("parent_id");
            allResultsMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(res);
        }

        Map<String, Object> attributionTree = buildAttributionTree(
                topMetricId, allResultsMap, allValuesBase, allValuesCurrent,
                treeDef, sensitivities, topMetricTotalChange
        );

        Map<String, Object> finalResult = new LinkedHashMap<>();
        finalResult.put("top_metric_id", topMetricId);
        finalResult.put("base_value", allValuesBase.get(topMetricId));
        finalResult.put("current_value", allValuesCurrent.get(topMetricId));
        finalResult.put("total_change", topMetricTotalChange);
        finalResult.put("attribution_tree", attributionTree);

        return finalResult;
    }

    static class DeepCopyUtil {
        /**
         * Recursively copies Map and List containers into new HashMap and ArrayList instances. Any
         * other object, such as a String or Double, is returned as the same reference, and copied
         * maps lose any insertion order the original had.
         */
        public static <T> T deepCopy(T original) {
            if (original instanceof Map) {
                Map<?, ?> originalMap = (Map<?, ?>) original;
                Map<Object, Object> copyMap = new HashMap<>();
                for (Map.Entry<?, ?> entry : originalMap.entrySet()) {
                    copyMap.put(deepCopy(entry.getKey()), deepCopy(entry.getValue()));
                }
                return (T) copyMap;
            } else if (original instanceof List) {
                List<?> originalList = (List<?>) original;
                List<Object> copyList = new ArrayList<>();
                for (Object item : originalList) {
                    copyList.add(deepCopy(item));
                }
                return (T) copyList;
            } else {
                return original;
            }
        }
    }
}
