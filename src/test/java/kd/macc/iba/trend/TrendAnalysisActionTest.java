/*
 * Two tests share data(), which loads the fixture folders, stores analysis periods for the two
 * months before the current one with org 100's sales, and makes org 100 the request's org. The
 * first test runs TrendAnalysisAction's "trend" action with a session, run and index 401 and
 * checks three things: the stored chart row, the order of its values, and the message cached for
 * the run. The second test saves a role index library for CFO and reads that index's monthly data
 * through RoleIndexDataService.
 */
package kd.macc.iba.trend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;
import kd.macc.iba.rsa.RiskTestData;
import kd.macc.iba.trend.roleindex.service.RoleIndexDataService;
import kd.macc.iba.TestData;

/**
 * Job 9.5 on the sales model and agent indexes of fasdata, attributiondata and diagdata, with the
 * two months before this one as analysis periods (their sales 120 and 150 for org 100): the trend of
 * 收入 (agent index 401) over the last year is fetched for the user's org and its chart pushed; the
 * dashboard of the user's role shows its last months.
 */
class TrendAnalysisActionTest {

    /**
     * Takes midnight in the system default zone, the zone whose clock LocalDate.now() reads, so
     * the period bounds line up with the months computed in data().
     */
    private static Date day(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Saves one monthly analysis period and one sales row for it, linked by id. For a month value
     * of 11 the quarter is (11 - 1) / 3 + 1 = 4, and the end date is the day before the next month
     * starts, whatever the month's length.
     */
    private static void month(LocalDate first, long id, BigDecimal amount) {
        RiskTestData.save("iba_analysisperiod", "id", id, "number", String.format("FY%04d.M%02d", first.getYear(), first.getMonthValue()), "name", first.getYear() + "年" + first.getMonthValue() + "月",
            "year", first.getYear(), "yquarter", (first.getMonthValue() - 1) / 3 + 1, "ymonth", first.getMonthValue(), "level", 4,
            "isadjust", "0", "enable", "1", "hierarchical", "3", "startdate", day(first), "enddate", day(first.plusMonths(1).minusDays(1)));
        // The sales row is booked to org 100 for product P1 at cost 1, so only amount differs
        // between the two months.
        RiskTestData.save("iba_dynsales", "org", 100L, "period", id, "product", "P1", "amount", amount, "cost", BigDecimal.ONE);
    }

    private static void data() throws IOException, URISyntaxException {
        TestData.load("/fasdata", "/attributiondata", "/diagdata");
        // The first of the current month, so both minusMonths results are also firsts of months;
        // the current month itself gets no period or sales.
        LocalDate thisMonth = LocalDate.now().withDayOfMonth(1);
        month(thisMonth.minusMonths(2), 2901L, new BigDecimal("120"));
        month(thisMonth.minusMonths(1), 2902L, new BigDecimal("150"));
        // The same org as the sales rows, so the index data read for the request's org includes
        // them.
        RequestContext.get().setOrgId(100L);

    }

    @Test
    void trendOfAnIndexIsFetchedAndItsChartPushed() throws IOException, URISyntaxException {
        data();
        Map<String, String> input = new HashMap<>();
        input.put("chatSessionId", "S9");
        input.put("runId", "R95");
        input.put("identifyType", "C9");
        input.put("analysisParams", "{\"indexId\": \"401\", \"userInput\": \"收入的趋势\"}");
        // The action must hand back a map equal to its input, with no entry added, removed or
        // changed.
        assertEquals(input, new TrendAnalysisAction().invokeAction("trend", input));

        // With no filter, every chart row is read; exactly one must exist after the single call.
        DynamicObjectCollection charts = QueryServiceHelper.query("iba_chart_data", "number,cachedata_tag", null);
        assertEquals(1, charts.size());
        String chart = charts.get(0).getString("cachedata_tag");
        assertTrue(chart.contains("150") && chart.contains("120"), chart);
        // the points follow the periods' time order
        assertTrue(chart.indexOf("\"value\":\"120\"") < chart.indexOf("\"value\":\"150\""), chart);
        // The messages cached for run R95 must reference the stored chart by its number, tying the
        // pushed message to that chart.
        String[] sent = ChatCacheHelper.getSaveAgentMsgCache("R95");
        assertTrue(String.join("\n", sent).contains("key=" + charts.get(0).getString("number")), String.join("\n", sent));
    }

    @Test
    void roleDashboardShowsTheLastMonthsOfItsIndexes() throws IOException, URISyntaxException {
        data();
        // Links user 1 to role CFO, the role the library below is saved for, so
        // queryRoleIndexLib(1L) can resolve it.
        RiskTestData.save("perm_userrole", "user", 1L, "role", "CFO");
        DynamicObject lib = BusinessDataServiceHelper.newDynamicObject("iba_role_indexlib");
        lib.set("role", "CFO");
        lib.set("enable", "1");
        // The entry points at agent index 401 as loaded from the fixtures, which is also the key
        // looked up in the result.
        lib.getDynamicObjectCollection("indexentry").addNew().set("agentindex", BusinessDataServiceHelper.loadSingle(401L, "iba_agentindex"));
        SaveServiceHelper.save(new DynamicObject[]{lib});

        RoleIndexDataService service = new RoleIndexDataService();
        Map<Long, Object> data = service.queryIndexData(service.queryRoleIndexLib(1L), 5, 100L);
        @SuppressWarnings("unchecked")
        List<Object[]> months = (List<Object[]>) ((Map<String, Object>) data.get(401L)).get("lastMonthIndexData");
        // Element 0 of each month row is the period id, and the rows come oldest first: 2901
        // before 2902.
        assertEquals(List.of(2901L, 2902L), List.of(months.get(0)[0], months.get(1)[0]));
        // compareTo ignores scale, unlike BigDecimal.equals, so a stored 150.00 still matches 150.
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) months.get(1)[1]));
    }
}
