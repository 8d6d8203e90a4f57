/*
 * Turns index rows and value trees into the text the analysis prompts read: rows with Chinese
 * labels (keyed by org, period and other dimensions), value trees as indented lines, and the key of
 * a row's dimension combination.
 */
package kd.macc.iba.diagnosis.render.statistic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;

public class PromptDataFilterUtil {

    private PromptDataFilterUtil() {
    }

    /** Row keys shown to the prompt, with their labels. */
    private static Map<String, String> labels() {
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put(IndexExcelEnum.index.getCode(), ResManager.loadKDString("指标", "PromptDataFilterUtil_0", "macc-iba-business"));
        labels.put(IndexExcelEnum.actualValue.getCode(), ResManager.loadKDString("实际值", "PromptDataFilterUtil_1", "macc-iba-business"));
        labels.put(IndexExcelEnum.suffixUnit.getCode(), ResManager.loadKDString("单位", "PromptDataFilterUtil_2", "macc-iba-business"));
        labels.put(IndexExcelEnum.budgetTargetValue.getCode(), ResManager.loadKDString("预算目标值", "PromptDataFilterUtil_3", "macc-iba-business"));
        labels.put(IndexExcelEnum.indexBudgetExcuteRate.getCode(), ResManager.loadKDString("预算执行率", "PromptDataFilterUtil_4", "macc-iba-business"));
        labels.put(IndexExcelEnum.budgetExcuteDeviation.getCode(), ResManager.loadKDString("预算执行偏差", "PromptDataFilterUtil_5", "macc-iba-business"));
        labels.put(IndexExcelEnum.yearGrowValueDiff.getCode(), ResManager.loadKDString("同比变化", "PromptDataFilterUtil_6", "macc-iba-business"));
        labels.put(IndexExcelEnum.indexYearGrowRateTrend.getCode(), ResManager.loadKDString("同比趋势", "PromptDataFilterUtil_7", "macc-iba-business"));
        labels.put("regulatoryObjectives", ResManager.loadKDString("行业监管值", "PromptDataFilterUtil_8", "macc-iba-business"));
        labels.put("industryName", ResManager.loadKDString("行业", "PromptDataFilterUtil_9", "macc-iba-business"));
        return labels;
    }

    /**
     * The rows keyed by their dimension combination, each with its labelled values and its derived
     * values (name -> value).
     */
    public static JSONObject transformChinese(List<Map<String, Object>> indexDatas) {
        JSONObject result = new JSONObject(true);
        Map<String, String> labels = labels();
        for (Map<String, Object> data : indexDatas) {
            JSONObject row = new JSONObject(true);
            labels.forEach((key, label) -> {
                Object value = data.get(key);
                if (value != null && StringUtils.isNotEmpty(value.toString())) {
                    row.put(label, value);
                }
            });
            Object derives = data.get(IndexExcelEnum.deriveIndex.getCode());
            if (derives != null) {
                JSONArray deriveIndex = JSON.parseArray(JSON.toJSONString(derives));
                for (int i = 0; i < deriveIndex.size(); i++) {
                    JSONObject derive = deriveIndex.getJSONObject(i);
                    if (StringUtils.isNotEmpty(derive.getString("name"))) {
                        row.put(derive.getString("name"), derive.getString("value"));
                    }
                }
            }
            result.put(dimCombine(data), row);
        }
        return result;
    }

    /** Appends each row's value tree (analysisValueTree) as indented lines. */
    public static void transformValueTree(List<Map<String, Object>> treeDatas, StringBuilder treeStr) {
        for (Map<String, Object> data : treeDatas) {
            Object tree = data.get(IndexExcelEnum.analysisValueTree.getCode());
            if (!(tree instanceof JSONObject) || ((JSONObject) tree).isEmpty()) {
                continue;
            }
            treeStr.append(dimCombine(data)).append('\n');
            convertNodeToString((JSONObject) tree, treeStr, 0);
        }
    }

    /** One line a node, "name: value" indented two spaces a level, then its children one level deeper. */
    public static void convertNodeToString(JSONObject node, StringBuilder sb, int level) {
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
        String name = node.getString("name");
        if (StringUtils.isEmpty(name)) {
            name = node.getString("indexName");
        }
        sb.append(name == null ? "" : name);
        Object value = node.get("value");
        if (value != null) {
            sb.append(": ").append(value);
        }
        sb.append('\n');
        JSONArray children = node.getJSONArray("children");
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                convertNodeToString(children.getJSONObject(i), sb, level + 1);
            }
        }
    }

    /**
     * The key of a row's dimension combination: the names of its dimensions (allDimension) in order,
     * joined by "_"; the org and period of the row when it has none.
     */
    public static String dimCombine(Map<String, Object> indexData) {
        StringJoiner key = new StringJoiner("_");
        Object allDimension = indexData.get(IndexExcelEnum.allDimension.getCode());
        JSONArray dims = allDimension == null ? new JSONArray() : JSON.parseArray(JSON.toJSONString(allDimension));
        for (int i = 0; i < dims.size(); i++) {
            JSONObject dim = dims.getJSONObject(i);
            String name = dim.getString("name");
            key.add(StringUtils.isEmpty(name) ? String.valueOf(dim.get("value")) : name);
        }
        if (dims.isEmpty()) {
            key.add(String.valueOf(indexData.get(IndexExcelEnum.orgnazition.getCode())));
            key.add(String.valueOf(indexData.get(IndexExcelEnum.period.getCode())));
        }
        return key.toString();
    }
}
