/*
 * Checks DataCombineUtil.mergeMaps, which merges fetched results of the same asked index and the
 * same dimension set into one. Each fetched entry holds one row and one period, so merging gathers
 * the rows and the period ids and names of every entry it combines.
 */
package kd.macc.iba.diagnosis.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.macc.iba.diagnosis.render.statistic.DataCombineUtil;

/** The data-merging rule of rendering: rows of one asked index over the same dimensions become one result. */
class DataCombineTest {

    /**
     * Builds one fetched result with a single row for the given dimensions, period and value, and
     * a period list holding only that period's id and name.
     */
    private static Map<String, Object> fetched(String index, String dims, String periodId, String period, String value) {
        String row = "{'period': '" + period + "', 'actualValue': '" + value + "', 'allDimension': " + dims + "}";
        return JSON.parseObject("{'askIndexName': '" + index + "', 'index': [" + row + "], 'chart': [],"
                + " 'periods': {'combineId': ['" + periodId + "'], 'combineName': ['" + period + "'],"
                + " 'auxiliaryChartId': [], 'auxiliaryChartName': []}}");
    }

    @Test
    void mergesOneIndexOverTheSameDimensions() {
        String orgPeriod = "[{'dimensionId': '11'}, {'dimensionId': '12'}]";
        List<Map<String, Object>> fetched = new ArrayList<>();
        fetched.add(fetched("营业收入", orgPeriod, "2402", "2024-02", "250"));
        fetched.add(fetched("营业收入", orgPeriod, "2401", "2024-01", "200"));
        // This row adds dimension 13, so it doesn't merge with the org and period rows of the same
        // index.
        fetched.add(fetched("营业收入", "[{'dimensionId': '11'}, {'dimensionId': '12'}, {'dimensionId': '13'}]", "2402", "2024-02", "90"));
        fetched.add(fetched("净利润", orgPeriod, "2402", "2024-02", "50"));
        // An entry whose row list is empty must not survive as a result of its own.
        Map<String, Object> empty = fetched("净利润", orgPeriod, "2401", "2024-01", "");
        empty.put("index", new ArrayList<>());
        fetched.add(empty);

        List<Map<String, Object>> merged = DataCombineUtil.mergeMaps(fetched);
        // Sorting by name followed by row count orders 净利润 before 营业收入, and the one-row 营业收入
        // before the two-row one.
        merged.sort(Comparator.comparing(m -> m.get("askIndexName") + "" + ((List<?>) m.get("index")).size()));

        assertEquals(3, merged.size());
        assertEquals("[50]", values(merged.get(0)));
        assertEquals("[90]", values(merged.get(1)));
        Map<String, Object> revenue = merged.get(2);
        // The two 营业收入 rows come out January first, though February was added first.
        assertEquals("[200, 250]", values(revenue));
        Map<String, Object> periods = (Map<String, Object>) revenue.get("periods");
        // The merged period ids and names are listed in the same order, 2401 with 2024-01 and 2402
        // with 2024-02.
        assertEquals(List.of("2401", "2402"), periods.get("combineId"));
        assertEquals(List.of("2024-01", "2024-02"), periods.get("combineName"));
    }

    // October comes twice (two orgs): each period is listed once, its id beside its name.
    @Test
    void mergedPeriodsKeepEachIdWithItsName() {
        String orgPeriod = "[{'dimensionId': '11'}, {'dimensionId': '12'}]";
        List<Map<String, Object>> fetched = new ArrayList<>();
        fetched.add(fetched("营业收入", orgPeriod, "2410", "2024年10月", "300"));
        fetched.add(fetched("营业收入", orgPeriod, "2409", "2024年9月", "280"));
        // This repeats period 2410 with another value, so the merged period list must keep it only
        // once.
        fetched.add(fetched("营业收入", orgPeriod, "2410", "2024年10月", "20"));

        Map<String, Object> periods = (Map<String, Object>) DataCombineUtil.mergeMaps(fetched).get(0).get("periods");
        assertEquals(List.of("2409", "2410"), periods.get("combineId"));
        assertEquals(List.of("2024年9月", "2024年10月"), periods.get("combineName"));
    }

    /**
     * Lists the actual values of a result's rows in order, for example "[200, 250]".
     */
    private static String values(Map<String, Object> result) {
        return ((List<Map<String, Object>>) result.get("index")).stream().map(r -> r.get("actualValue").toString())
                .collect(Collectors.toList()).toString();
    }
}
