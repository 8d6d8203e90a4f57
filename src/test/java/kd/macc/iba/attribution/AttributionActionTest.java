package kd.macc.iba.attribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.macc.iba.attribution.index.model.IndexAttributionResult;
import kd.macc.iba.attribution.index.model.ValueTreeAttributionResult;
import kd.macc.iba.attribution.model.AttributionResult;

/**
 * Job 8.3: year-on-year attribution of the ratio MARGIN (agent index 502) for org 100 in FY2024.M02, as
 * the chat's flow hands it over (statisticsMap and the clarified dimension values).
 */
class AttributionActionTest {

    @Test
    void ratioAttributionNamesTheChildThatContributedMost() {
        AttributionTestData.load();
        Map<String, String> actionParam = new HashMap<>();
        actionParam.put("statisticsMap", "{\"502\": {\"analysis_type\": \"attribution_analysis\", \"attribution_type\": \"same_attribution\", \"index_id\": \"502\"}}");
        Map<String, JSONObject> indexParamMap = new HashMap<>();
        indexParamMap.put("502", JSONObject.parseObject("{\"index\": {\"id\": \"502\"}, \"list\": [{\"items\": ["
                + "{\"dimension_number\": \"org\", \"name\": \"组织\", \"value\": [{\"id\": \"100\", \"name\": \"华东公司\"}]},"
                + "{\"dimension_number\": \"period\", \"name\": \"期间\", \"value\": [{\"id\": \"2402\", \"name\": \"2024年2月\"}]}]}]}"));

        AttributionResult result = new AttributionAction(actionParam, indexParamMap).invokeAction();

        assertTrue(result.getErrorMsgList().isEmpty(), () -> JSONObject.toJSONString(result.getErrorMsgList()));
        IndexAttributionResult margin = result.getIndexAttributionResults().get(0);
        assertEquals("0", margin.getResultCode(), margin.getResultMsg());
        assertEquals(0, new java.math.BigDecimal("0.35").compareTo(new java.math.BigDecimal(margin.getBaseIndexValue())));
        assertEquals(0, new java.math.BigDecimal("0.40").compareTo(new java.math.BigDecimal(margin.getCurrentIndexValue())));
        // PROFIT's rise (70 -> 100) lifts the margin, REV's rise (200 -> 250) lowers it
        assertEquals("PROFIT", margin.findMaxContributionIndex().getNumber());
        // the drill-down: dimension attribution of PROFIT, linked back to the ratio
        assertFalse(result.getDimAttributionResults().isEmpty());
        assertEquals(502L, result.getDimAttributionResults().get(0).getParentAgentIndexId());
        // the render reads the result back from its JSON: the value tree keeps its nodes and their data
        AttributionResult read = JSON.parseObject(SerializationUtils.toJsonString(result), AttributionResult.class);
        ValueTreeAttributionResult tree = read.getIndexAttributionResults().get(0).getValueTreeResults().get(0);
        assertEquals("n2", tree.getNode().getChildren().get(0).getUuid());
        assertEquals(margin.getValueTreeResults().get(0).getDataList().size(), tree.getDataList().size());
    }
}
