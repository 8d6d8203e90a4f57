/*
 * Seeds two months of sales for org 100, the month before last and last month, on top of the
 * attribution and diagnosis data. It then runs the blood action for agent index 502 under a chat
 * run and checks two things: the lineage is saved as exactly one chart whose cached data names the
 * index, its revenue and the seeded 150, and the agent messages cached for run R96 link to that
 * chart by its number. The months are computed from today, so the seeded periods stay relative to
 * the current date.
 */
package kd.macc.iba.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;
import kd.macc.iba.rsa.RiskTestData;
import kd.macc.iba.TestData;

/**
 * Job 9.6 on the data of job 9.5 (TrendAnalysisActionTest): the lineage of 毛利率 (agent index 502) for
 * the user's org in last month (收入 150, 毛利 149) is saved as a chart and pushed to the chat.
 */
class BloodAnalysisAcitonTest {

    /**
     * Midnight of the date in the system zone, so a period's start and end dates are whole days.
     */
    private static Date day(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Saves an analysis period for the month starting at first, plus one sales row of org 100,
     * product P1, with the given amount and cost 1; e.g. 2024-02-01 gives number FY2024.M02,
     * quarter (2 - 1) / 3 + 1 = 1, and end date 2024-02-29 from plusMonths(1).minusDays(1).
     */
    private static void month(LocalDate first, long id, BigDecimal amount) {
        RiskTestData.save("iba_analysisperiod", "id", id, "number", String.format("FY%04d.M%02d", first.getYear(), first.getMonthValue()), "name", first.getYear() + "年" + first.getMonthValue() + "月",
            "year", first.getYear(), "yquarter", (first.getMonthValue() - 1) / 3 + 1, "ymonth", first.getMonthValue(), "level", 4,
            "isadjust", "0", "enable", "1", "startdate", day(first), "enddate", day(first.plusMonths(1).minusDays(1)));
        RiskTestData.save("iba_dynsales", "org", 100L, "period", id, "product", "P1", "amount", amount, "cost", BigDecimal.ONE);
    }

    @Test
    void lineageOfAnIndexIsPushed() throws IOException, URISyntaxException {
        TestData.load("/fasdata", "/attributiondata", "/diagdata");
        LocalDate thisMonth = LocalDate.now().withDayOfMonth(1);
        month(thisMonth.minusMonths(2), 2901L, new BigDecimal("120"));
        month(thisMonth.minusMonths(1), 2902L, new BigDecimal("150"));
        // The user's org is set to 100 so the lineage covers the seeded rows.
        RequestContext.get().setOrgId(100L);

        Map<String, String> input = new HashMap<>();
        input.put("chatSessionId", "S9");
        input.put("runId", "R96");
        input.put("identifyType", "C9");
        input.put("analysisParams", "{\"indexId\": \"502\", \"userInput\": \"毛利率的血缘\"}");
        // The action's returned map must equal its input map.
        assertEquals(input, new BloodAnalysisAciton().invokeAction("blood", input));

        DynamicObjectCollection charts = QueryServiceHelper.query("iba_chart_data", "number,cachedata_tag", null);
        assertEquals(1, charts.size());
        String lineage = charts.get(0).getString("cachedata_tag");
        assertTrue(lineage.contains("毛利率") && lineage.contains("收入") && lineage.contains("150"), lineage);
        String sent = String.join("\n", ChatCacheHelper.getSaveAgentMsgCache("R96"));
        // The pushed message must carry key= with the saved chart's number, tying the chat message
        // to the chart.
        assertTrue(sent.contains("key=" + charts.get(0).getString("number")), sent);
    }
}
