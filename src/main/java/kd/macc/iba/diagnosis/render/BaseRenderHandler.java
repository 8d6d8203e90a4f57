/*
 * The renderer of the agents without one of their own: rows carrying an error become the request's
 * error message (their messages joined), the other rows its chart data under a new key.
 */
package kd.macc.iba.diagnosis.render;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.macc.iba.diagnosis.dto.BizRenderInfo;

public class BaseRenderHandler {

    private BaseRenderHandler() {
    }

    public static void render(BizRenderInfo bizRenderInfo) {
        List<Map<String, Object>> fetchDatas = bizRenderInfo.getFetchDatas();
        if (fetchDatas == null || fetchDatas.isEmpty()) {
            return;
        }
        String errorMessage = fetchDatas.stream().filter(row -> row.containsKey("error"))
                .map(row -> row.get("errorMsg")).filter(Objects::nonNull).map(String::valueOf)
                .collect(Collectors.joining("\n"));
        if (!errorMessage.isEmpty()) {
            bizRenderInfo.setErrorMessage(errorMessage);
        }
        List<Map<String, Object>> rows = fetchDatas.stream().filter(row -> !row.containsKey("error")).collect(Collectors.toList());
        if (rows.isEmpty()) {
            return;
        }
        JSONObject chartData = new JSONObject();
        chartData.put("key", UUID.randomUUID().toString());
        chartData.put("agent", bizRenderInfo.getAgentEnum() == null ? "" : bizRenderInfo.getAgentEnum().getCode());
        chartData.put("data", JSONArray.parseArray(JSON.toJSONString(rows)));
        bizRenderInfo.setChartData(chartData);
    }
}
