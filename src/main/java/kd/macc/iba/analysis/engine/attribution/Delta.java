/*
 * Turns each child's own change into its contribution by multiplying it by the child's sign, using
 * +1 wherever no sign is given. The two-argument overload passes no sign map, so every child
 * counts positively. The result always has exactly the keys of the change map.
 */
package kd.macc.iba.analysis.engine.attribution;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class Delta {
    /**
     * 使用增量方法计算子项对父项的贡献。
     * 公式: C_child = (sign_child * delta_y_child)。
     * 注意：确保所有差值都使用 delta_y_i = Y_i_T - Y_i_0
     *
     * @param parentChange 父指标的总变化量（当前未使用）。
     * @param childChangesDict 一个包含子指标ID及其自身变化量(delta_y_i)的字典。
     * @param childSignsDict 一个包含子指标ID及其对应符号(+1或-1)的字典。
     * @return 包含每个子指标原始贡献值(Ci)的字典。
     */
    public static Map<String, Double> calculateDeltaContributions(
            double parentChange,
            Map<String, Double> childChangesDict,
            Map<String, Integer> childSignsDict) {
        if (childChangesDict == null) {
            throw new IllegalArgumentException("childChangesDict 不能为 null");
        }
        Map<String, Double> contributions = new HashMap<>(10); 

        // 如果未提供符号字典，则默认所有子项为正贡献
        Map<String, Integer> effectiveSigns;
        if (childSignsDict == null) {
            // The keys come from a key set and so are unique, which keeps the collector from
            // failing on duplicate keys.
            effectiveSigns = childChangesDict.keySet().stream()
                .collect(Collectors.toMap(key -> key, key -> 1));
        } else {
            effectiveSigns = childSignsDict;
        }

        for (Map.Entry<String, Double> entry : childChangesDict.entrySet()) {
            String childId = entry.getKey();
            Double childDelta = entry.getValue(); // 应已是 delta_y_i = Y_i_T - Y_i_0
            
            // 为每个子指标显式应用其符号，提供默认值（如果某个子指标在符号字典中缺失）
            int sign = effectiveSigns.getOrDefault(childId, 1);
            // Example: a change of 5 with sign -1 gives -5. A sign other than ±1 scales the
            // change, and a null change fails on unboxing here.
            double contribution = sign * childDelta;
            contributions.put(childId, contribution);
        }
        return contributions;
    }

    /**
     * 使用增量方法计算子项对父项的贡献（所有子项默认为增加符号）。
     *
     * @param parentChange 父指标的总变化量。
     * @param childChangesDict 一个包含子指标ID及其自身变化量(delta_y_i)的字典。
     * @return 包含每个子指标原始贡献值(Ci)的字典。
     */
    public static Map<String, Double> calculateDeltaContributions(
            double parentChange,
            Map<String, Double> childChangesDict) {
        return calculateDeltaContributions(parentChange, childChangesDict, null);
    }
}
