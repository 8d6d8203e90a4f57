/*
 * Runs the agent index attribution service on the FAS test data. One test checks a year-on-year
 * change split by product; the other checks the limit on how large one request may be. Requests
 * are built from single-quoted JSON text, which fastjson accepts.
 */
package kd.macc.iba.faf.fas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.fas.mservice.dto.AnalysisAgentIndexOutput;
import kd.macc.iba.faf.fas.mservice.dto.AnalysisAgentIndexParam;
import kd.macc.iba.faf.fas.service.AgentIndexAttributionService;

/**
 * Job 3.3: REV of org 100 rose from 200 (FY2023.M02) to 250 (FY2024.M02); by product P1 100 -> 150,
 * P2 50 -> 40, P3 50 -> 60, so P1 explains +50 / 50 = 1, P2 -0.2 and P3 0.2.
 */
class AgentIndexAttributionTest {

    /**
     * Builds one parameter group for agent index 401 and FAS index 301 on period 2402. The org id
     * list is spliced into the JSON as raw text, so orgIds must be a JSON array literal such as
     * "[100]".
     */
    private static AnalysisAgentIndexParam param(String orgIds) {
        return JSON.parseObject("{'attributionType': 'year', 'dimTopN': 3, 'dimValueTopN': 3, 'dimValueAbsTopN': 3,"
                + " 'paramGroups': [{'agentIndexId': 401, 'fasIndexId': 301, 'orgIds': " + orgIds + ", 'periodIds': [2402]}]}",
                AnalysisAgentIndexParam.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    void yearOnYearChangeSplitByProduct() {
        // Passing false stores the fas_index_algox app parameter as "false".
        FasTestData.load(false);
        AnalysisAgentIndexOutput output = new AgentIndexAttributionService().analysisFasIndex(param("[100]"));
        Map<String, Object> result = output.getResults().get(0);
        assertEquals("0", result.get("resultCode"));
        // Uses compareTo instead of equals so that a different scale, such as 200.00 against 200,
        // still matches.
        assertEquals(0, new BigDecimal("200").compareTo(new BigDecimal((String) result.get("baseIndexValue"))));
        assertEquals(0, new BigDecimal("250").compareTo(new BigDecimal((String) result.get("currentIndexValue"))));
        Map<Object, Double> influence = new HashMap<>();
        for (Map<String, Object> value : (List<Map<String, Object>>) result.get("dimValueResults")) {
            // Each product's influence comes back as text and is collected by its dimension value.
            // With the class example, P1 gives (150 - 100) / (250 - 200) = 1.
            influence.put(value.get("dimValue"), Double.valueOf((String) value.get("dimValueInfluence")));
        }
        // A tolerance of 1e-6 allows for the rounding of the parsed doubles.
        assertEquals(1.0, influence.get("P1"), 1e-6);
        assertEquals(-0.2, influence.get("P2"), 1e-6);
        assertEquals(0.2, influence.get("P3"), 1e-6);
    }

    @Test
    void atMostTenRunsARequest() {
        FasTestData.load(false);
        KDBizException e = assertThrows(KDBizException.class,
                () -> new AgentIndexAttributionService().analysisFasIndex(param("[100, 101, 1, 2, 3, 4, 5, 6, 7, 8, 9]")));
        assertEquals("计算规模超过限制，请减少组织、指标、或者期间等参数。", e.getMessage());
    }
}
