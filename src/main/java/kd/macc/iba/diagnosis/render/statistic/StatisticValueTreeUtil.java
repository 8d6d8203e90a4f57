/*
 * Puts on each index row the value tree of an analysis from its lineage results
 * (indexTraceResults, one tree a analysis type): the node of the row's own FAS index (manageId, a
 * node's id) with the levels under it, or the tree's first root when the index is not in it; an empty object when
 * the row has no tree for the analysis.
 */
package kd.macc.iba.diagnosis.render.statistic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.macc.iba.diagnosis.enums.IndexExcelEnum;

public class StatisticValueTreeUtil {

    private StatisticValueTreeUtil() {
    }

    public static void findDataByManageIdAndLevel(List<Map<String, Object>> indexDatas, String analysisType, String treeKey) {
        for (Map<String, Object> data : indexDatas) {
            Object traceResults = data.get(IndexExcelEnum.indexTraceResults.getCode());
            Object tree = traceResults instanceof Map ? ((Map<?, ?>) traceResults).get(analysisType) : null;
            JSONArray roots = tree == null ? new JSONArray() : JSON.parseArray(JSON.toJSONString(tree instanceof Map ? Collections.singletonList(tree) : tree));
            if (roots.isEmpty()) {
                data.put(treeKey, new JSONObject());
                continue;
            }
            Object manageId = data.get(IndexExcelEnum.manageId.getCode());
            JSONObject node = null;
            for (int i = 0; i < roots.size() && node == null && manageId != null; i++) {
                node = findNode(roots.getJSONObject(i), String.valueOf(manageId));
            }
            data.put(treeKey, node == null ? roots.getJSONObject(0) : node);
        }
    }

    private static JSONObject findNode(JSONObject node, String manageId) {
        if (Objects.equals(manageId, node.getString("id")) || Objects.equals(manageId, node.getString("manageId"))) {
            return node;
        }
        JSONArray children = node.getJSONArray("children");
        if (children == null) {
            return null;
        }
        for (int i = 0; i < children.size(); i++) {
            JSONObject found = findNode(children.getJSONObject(i), manageId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
