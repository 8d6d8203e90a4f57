/*
 * Puts on each index row the value tree of an analysis from its lineage results
 * (indexTraceResults, one tree a analysis type): the node of the row's own FAS index (manageId)
 * with the levels under it, or the whole tree when the index is not in it; an empty object when
 * the row has no tree for the analysis.
 */
package kd.macc.iba.diagnosis.render.statistic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
            JSONObject trace = traceResults instanceof JSONObject ? (JSONObject) traceResults : new JSONObject();
            JSONObject tree = trace.getJSONObject(analysisType);
            if (tree == null) {
                data.put(treeKey, new JSONObject());
                continue;
            }
            Object manageId = data.get(IndexExcelEnum.manageId.getCode());
            JSONObject node = manageId == null ? null : findNode(tree, String.valueOf(manageId));
            data.put(treeKey, node == null ? tree : node);
        }
    }

    private static JSONObject findNode(JSONObject node, String manageId) {
        if (Objects.equals(manageId, node.getString("manageId")) || Objects.equals(manageId, node.getString("fasIndexId"))) {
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
