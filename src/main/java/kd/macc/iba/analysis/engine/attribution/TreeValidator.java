/*
 * Checks a metric tree definition before any values are computed. The map must be non-empty, every
 * definition non-null and every string child must name a defined metric. DIVISION, MULTIPLICATIVE
 * and ADDITIVE_SUBTRACTIVE metrics also need the right number of children. Failures throw
 * IllegalArgumentException with a message naming the metric.
 */
package kd.macc.iba.analysis.engine.attribution;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TreeValidator {

    public static void validateTreeDefinition(Map<String, Map<String, Object>> treeDef) {
        if (treeDef == null || treeDef.isEmpty()) {
            throw new IllegalArgumentException("指标树定义 (treeDefinition) 必须是一个非空的Map。");
        }

        Set<String> allDefinedIds = treeDef.keySet();

        for (Map.Entry<String, Map<String, Object>> entry : treeDef.entrySet()) {
            String metricId = entry.getKey();
            Map<String, Object> definition = entry.getValue();

            if (definition == null) {
                throw new IllegalArgumentException("指标 '" + metricId + "' 的定义必须是一个Map。");
            }

            Object formulaTypeObj = definition.get("formula_type");
            Object childrenObj = definition.get("children");

            // A missing or non-string formula_type skips the child-count checks below, as does any
            // other type such as LEAF.
            String formulaType = (formulaTypeObj instanceof String) ? (String) formulaTypeObj : null;

            List<?> children = getObjects(childrenObj, allDefinedIds, metricId);

            // DIVISION needs exactly two children and the other two formula types at least two;
            // the count includes non-string children.
            if ("DIVISION".equals(formulaType)) {
                if (children.size() != 2) {
                    throw new IllegalArgumentException(String.format(
                            "除法指标 '%s' 定义错误：必须有且仅有2个子项，但收到了 %d 个。",
                            metricId, children.size()));
                }
            } else if ("MULTIPLICATIVE".equals(formulaType)) {
                if (children.size() < 2) {
                    throw new IllegalArgumentException(String.format(
                            "乘法指标 '%s' 定义错误：必须至少有2个子项，但收到了 %d 个。",
                            metricId, children.size()));
                }
            } else if ("ADDITIVE_SUBTRACTIVE".equals(formulaType)) {
                if (children.size() < 2) {
                    throw new IllegalArgumentException(String.format(
                            "加减法指标 '%s' 定义错误：必须至少有2个子项，但收到了 %d 个。",
                            metricId, children.size()));
                }
            }

        }
    }

    /**
     * A missing or non-list children value is treated as empty, so a DIVISION with no children
     * list fails with a count of 0. Non-string children are passed over by the reference check but
     * stay in the returned list.
     */
    private static List<?> getObjects(Object childrenObj, Set<String> allDefinedIds, String metricId) {
        List<?> children = (childrenObj instanceof List) ? (List<?>) childrenObj : Collections.emptyList();

        for (Object childObj : children) {
            if (!(childObj instanceof String)) {
                continue;

            }
            String childId = (String) childObj;
            if (!allDefinedIds.contains(childId)) {
                throw new IllegalArgumentException(
                        "指标 '" + metricId + "' 的子项 '" + childId + "' 未在指标树中定义。"
                );
            }
        }
        return children;
    }

}
