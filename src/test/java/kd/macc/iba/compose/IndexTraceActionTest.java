package kd.macc.iba.compose;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.attribution.AttributionTestData;

/**
 * Job 8.4's lineage drill-down from a chart's drill-down record (DD-MARGIN: MARGIN of org 100 in
 * FY2024.M02): the value tree with each node's value and the dimension constitution, one row a product.
 */
class IndexTraceActionTest {

    @Test
    void drillDownGivesTheValueTreeAndTheDimensionConstitution() {
        AttributionTestData.load();
        Map<String, String> input = new HashMap<>();
        input.put("chatSessionId", "S84");
        input.put("runId", "R84");
        input.put("identifyType", "C84");
        input.put("analysisParams", "{\"number\": \"DD-MARGIN\"}");

        Map<String, String> output = new IndexTraceAction().invokeAction("drill", input);

        JSONObject trace = JSON.parseArray(output.get("result")).getJSONObject(0);
        assertEquals("华东公司", trace.getJSONObject("header").getString("org"));
        JSONArray themes = trace.getJSONArray("results");
        JSONObject tree = themes.getJSONObject(0).getJSONArray("themes").getJSONObject(0).getJSONArray("list").getJSONObject(0);
        Map<String, String> values = new HashMap<>();
        JSONArray indexes = tree.getJSONObject("chart").getJSONArray("indexes");
        for (int i = 0; i < indexes.size(); i++) {
            values.put(indexes.getJSONObject(i).getString("id"), indexes.getJSONObject(i).getJSONObject("original").getString("value"));
        }
        assertEquals("40.00", values.get("304"));
        assertEquals("100.00", values.get("303"));
        assertEquals("250.00", values.get("301"));
        assertEquals("150.00", values.get("302"));
        JSONObject constitution = themes.getJSONObject(1).getJSONArray("themes").getJSONObject(0).getJSONArray("list").getJSONObject(0);
        assertEquals(3, constitution.getJSONObject("chart").getIntValue("totalCount"));
        // with a chat's run the drill-down's parameters are kept and the lineage is rendered as a chart
        assertEquals(1, QueryServiceHelper.query("iba_chart_data", "number", null).size());
    }
}
