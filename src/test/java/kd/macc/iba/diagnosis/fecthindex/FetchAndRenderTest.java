/*
 * Runs the fetch and render steps for the agent indexes 401 (收入) and 501 (毛利) over the layered
 * fasdata, attributiondata and diagdata fixtures. fetchInput gives both indexes the same org and
 * period list. Its output is passed to FecthIndexNewUtil, whose rows then feed
 * PrepareRenderNewUtil. The render step stores charts and diagrams as records and caches the
 * messages it sends. Two further tests send single-index queries through
 * MetricInitiateUtil.metricQuery to check that the chart type follows the statistic settings.
 */
package kd.macc.iba.diagnosis.fecthindex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;
import kd.macc.iba.diagnosis.helper.MetricInitiateUtil;
import kd.macc.iba.diagnosis.render.PrepareRenderNewUtil;
import kd.macc.iba.TestData;

/**
 * Jobs 8.1 and 8.2 on the sales model of src/test/resources/fasdata, with the agent indexes of
 * attributiondata and diagdata laid over it: agent indexes 毛利 (PROFIT) and 收入 (REV), this one with
 * the derived values 收入同比增长率 and 收入环比增长率 (REV's growth on last year and on the previous
 * period) and a budget of 240 for org 100 in FY2024.M02.
 */
class FetchAndRenderTest {

    @BeforeEach
    void data() throws IOException, URISyntaxException {
        // The fixtures are layered in this order, so the agent index sets of the later two sit on
        // top of the sales model.
        TestData.load("/fasdata", "/attributiondata", "/diagdata");
    }

    /**
     * Builds the confirmed parameters for both indexes with the same org 100 and periods 2401 and
     * 2402, plus a dimension source map for each index id.
     */
    private static Map<String, String> fetchInput() {
        JSONArray list = JSON.parseArray("[{'name': '组织', 'dimension_number': 'org', 'dimension_source': 'bos_org', 'value': [{'id': '100', 'name': '华东公司'}]},"
                + "{'name': '期间', 'dimension_number': 'period', 'dimension_source': 'iba_analysisperiod',"
                + " 'value': [{'id': '2401', 'name': '2024年1月'}, {'id': '2402', 'name': '2024年2月'}]}]");
        JSONArray params = new JSONArray();
        JSONObject statisticsParam = new JSONObject();
        for (String index : new String[]{"{'id': '401', 'name': '收入'}", "{'id': '501', 'name': '毛利'}"}) {
            JSONObject param = new JSONObject();
            param.put("index", JSON.parseObject(index));
            param.put("operateType", "1");
            param.put("periodKey", "period");
            param.put("list", list);
            params.add(param);
            statisticsParam.put(param.getJSONObject("index").getString("id"),
                    JSON.parseObject("{'dimensionMapStr': '{\"org\": \"bos_org\", \"period\": \"iba_analysisperiod\"}'}"));
        }
        Map<String, String> input = new HashMap<>();
        input.put("chatSessionId", "S8");
        input.put("runId", "R8");
        input.put("identifyType", "C8");
        input.put("isSatisfy", "true");
        input.put("input", "2024年1-2月华东公司的收入");
        input.put("allDimensionTypeMap", "{'org': '0', 'period': '1', 'product': '3'}");
        input.put("dimensionParams", params.toJSONString());
        // Index 401 asks for a line chart and a number card, index 501 for a number card only;
        // neither has an analysis type or statistic dimension.
        input.put("statisticsMap", "{'401': {'analysis_type': '', 'chart_type': 'line', 'card_type': 'numberCard', 'statistics_dimension': []},"
                + " '501': {'analysis_type': '', 'card_type': 'numberCard', 'statistics_dimension': []}}");
        input.put("statisticsParam", statisticsParam.toJSONString());
        input.put("statisticsDimensionMap", "{}");
        return input;
    }

    @Test
    void fetchesValuesBudgetAndDerivedValuesThenRendersThem() {
        Map<String, String> fetched = new FecthIndexNewUtil().invokeAction("fetch", fetchInput());

        assertEquals("", fetched.get("errorMsg"));
        JSONArray rows = JSON.parseArray(fetched.get("fetchData"));
        assertEquals(2, rows.size());
        // Rows are sorted by indexId as text, so 401 comes before 501 whatever order the fetch
        // returned them in.
        rows.sort(java.util.Comparator.comparing(r -> ((JSONObject) r).getString("indexId")));
        JSONObject row = rows.getJSONObject(0);
        assertEquals("FIA", row.getString("agentenum"));
        JSONArray profit = rows.getJSONObject(1).getJSONArray("index");
        assertEquals("毛利", profit.getJSONObject(1).getString("index"));
        // 毛利 has no budget, so its target is empty while its actual value is 100.
        assertEquals("100", profit.getJSONObject(1).getString("actualValue"));
        assertEquals("", profit.getJSONObject(1).getString("budgetTargetValue"));
        JSONArray values = row.getJSONArray("index");
        assertEquals(2, values.size());
        JSONObject january = values.getJSONObject(0);
        JSONObject february = values.getJSONObject(1);
        assertEquals("2024年1月", january.getString("period"));
        assertEquals("125", january.getString("actualValue"));
        assertEquals("华东公司", february.getString("orgnazition"));
        assertEquals("250", february.getString("actualValue"));
        assertEquals("240", february.getString("budgetTargetValue"));
        // Deviation is actual minus target, 250 - 240 = 10, and the execution rate is 250 / 240 =
        // 1.041666…, shown as 104.17%.
        assertEquals("10", february.getString("budgetExcuteDeviation"));
        assertEquals("104.17%", february.getString("indexBudgetExcuteRate"));
        assertEquals("25.00%", february.getString("yearGrowValueDiff"));
        assertEquals("上升", february.getString("indexYearGrowRateTrend"));
        JSONArray derives = february.getJSONArray("deriveIndex");
        assertEquals("收入同比增长率", derives.getJSONObject(0).getString("name"));
        assertEquals("收入环比增长率", derives.getJSONObject(1).getString("name"));
        // The month-on-month growth is (250 - 125) / 125 = 100.00%, January's 125 against
        // February's 250.
        assertEquals("100.00%", derives.getJSONObject(1).getString("value"));

        // The render input is the fetch output plus the session, run and question.
        Map<String, String> render = new HashMap<>(fetched);
        render.put("runId", "R8");
        render.put("identifyType", "C8");
        render.put("chatSessionId", "S8");
        render.put("userInput", "2024年1-2月华东公司的收入");
        new PrepareRenderNewUtil().invokeAction("render", render);

        DynamicObjectCollection charts = QueryServiceHelper.query("iba_chart_data", "number,cachedata_tag", null);
        // One chart record is expected, and its cached data must hold both the number card and the
        // line chart.
        assertEquals(1, charts.size());
        JSONArray blocks = JSON.parseObject(charts.get(0).getString("cachedata_tag")).getJSONArray("data");
        String cards = blocks.toJSONString();
        assertTrue(cards.contains("\"type\":\"numberCard\"") && cards.contains("\"type\":\"line\""), cards);
        // Five diagram records are expected from this render.
        assertEquals(5, QueryServiceHelper.query("iba_diagrams_data", "number", null).size());
        String[] sent = ChatCacheHelper.getSaveAgentMsgCache("R8");
        // The last message sent for R8 must refer to the stored chart by its number.
        assertTrue(sent[sent.length - 1].contains("key=" + charts.get(0).getString("number")), String.join("\n", sent));
    }

    @Test
    void rowsCarryTheIndustryBenchmarkAndPeersRowsTheIndex() {
        // industrydata: org 100's industry, its benchmark of 收入 (worse value 100) and two listed peers in February
        TestData.load("/fasdata", "/attributiondata", "/diagdata", "/industrydata");
        JSONObject rev = JSON.parseArray(new FecthIndexNewUtil().invokeAction("fetch", fetchInput()).get("fetchData")).stream()
                .map(r -> (JSONObject) r).filter(r -> "401".equals(r.getString("indexId"))).findFirst().get();
        // compareTo is used so the benchmark matches 100 whatever its scale; it sits on the
        // February row.
        assertEquals(0, new BigDecimal("100").compareTo(rev.getJSONArray("index").getJSONObject(1).getBigDecimal("regulatoryObjectives")));
        // The row's chart data names the index 收入.
        assertEquals("收入", rev.getJSONArray("chart").getJSONObject(0).getString("index"));
    }

    @Test
    void rendersACompositionByProduct() {
        JSONObject query = JSON.parseObject("{'runId': 'R7', 'chatSessionId': 'S8', 'identifyType': 'C8', 'userInput': '收入的产品构成',"
                + " 'allDimensionTypeMap': {'org': '0', 'period': '1', 'product': '3'}, 'statisticsMap': {'401':"
                + " {'analysis_type': 'composition_analysis', 'chart_type': 'pie', 'statistics_dimension': ['product']}}}");
        // Only the first parameter, index 401, is queried, with a product composition that must
        // render as a pie.
        query.put("dimensionParams", JSON.parseArray(fetchInput().get("dimensionParams")).subList(0, 1));
        MetricInitiateUtil.metricQuery(query);
        String chart = QueryServiceHelper.query("iba_chart_data", "cachedata_tag", null).get(0).getString("cachedata_tag");
        assertTrue(chart.contains("\"type\":\"pie\""), chart);
    }

    @Test
    void rendersAnIndexWhoseStatisticHasNoAnalysisType() {
        // The statistic has no analysis_type key at all, and the index must still render its
        // number card.
        JSONObject query = JSON.parseObject("{'runId': 'R9', 'chatSessionId': 'S8', 'identifyType': 'C8', 'userInput': '收入',"
                + " 'allDimensionTypeMap': {'org': '0', 'period': '1', 'product': '3'}, 'statisticsMap': {'401':"
                + " {'card_type': 'numberCard', 'statistics_dimension': []}}}");
        query.put("dimensionParams", JSON.parseArray(fetchInput().get("dimensionParams")).subList(0, 1));
        MetricInitiateUtil.metricQuery(query);
        String chart = QueryServiceHelper.query("iba_chart_data", "cachedata_tag", null).get(0).getString("cachedata_tag");
        assertTrue(chart.contains("\"type\":\"numberCard\""), chart);
    }
}
