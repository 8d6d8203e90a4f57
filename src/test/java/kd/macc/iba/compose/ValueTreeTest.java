package kd.macc.iba.compose;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.attribution.AttributionTestData;
import kd.macc.iba.compose.service.ComposeIndexTreeDataService;
import kd.macc.iba.compose.service.dto.IndexTreeDimFilter;
import kd.macc.iba.compose.service.dto.QueryIndexTreeParam;
import kd.macc.iba.enums.SearchMode;

/**
 * Job 8.4's value tree: the lineage scheme of MARGIN (MARGIN = PROFIT / REV, PROFIT = REV - COST) for
 * org 100 in FY2024.M02, each node with its value and its year-on-year and period-on-period changes;
 * then the dimension-filter rule the lineage query rests on.
 */
class ValueTreeTest {

    private static Map<String, Object[]> filters(Object[] periods, Object[] products) {
        Map<String, Object[]> filters = new LinkedHashMap<>();
        filters.put("org", new Object[]{100L});
        filters.put("period", periods);
        if (products != null) {
            filters.put("product", products);
        }
        return filters;
    }

    /** MARGIN's lineage tree (agent index 502, index 304) for org 100 in FY2024.M02, products as given. */
    private static QueryIndexTreeParam marginParam(Object[] products) {
        QueryIndexTreeParam param = new QueryIndexTreeParam();
        param.setAgentIndexId(502L);
        param.setFasIndexId(304L);
        param.setOrgNumber("org");
        param.setPeriodNumber("period");
        param.setDimFilters(filters(new Object[]{2402L}, products));
        param.setAnalyzeTypes(Collections.singletonList("profitability"));
        param.setSearchMode(SearchMode.ACCURATE);
        return param;
    }

    @Test
    void lineageTreeGivesEachNodesValue() {
        AttributionTestData.load();
        QueryIndexTreeParam param = marginParam(null);

        JSONObject response = JSON.parseObject(JSON.toJSONString(new ComposeIndexTreeDataService().queryIndexTreeWithValues(param)));

        JSONObject chart = response.getJSONObject("chart");
        assertEquals("601", chart.getString("schemeId"));
        Map<String, JSONObject> nodes = new HashMap<>();
        JSONArray indexes = chart.getJSONArray("indexes");
        for (int i = 0; i < indexes.size(); i++) {
            nodes.put(indexes.getJSONObject(i).getString("id"), indexes.getJSONObject(i));
        }
        assertEquals(4, nodes.size());
        // MARGIN in percent: 100 / 250, a year before 70 / 200, a period before 50 / 125; the rates
        // keep two places more than the index precision (4 for MARGIN, 2 for the others)
        assertEquals("40.00", nodes.get("304").getJSONObject("original").getString("value"));
        assertEquals("%", nodes.get("304").getJSONObject("original").getString("unit"));
        assertEquals("+14.29", nodes.get("304").getJSONArray("other").getJSONObject(0).getString("value"));
        assertEquals("0.00", nodes.get("304").getJSONArray("other").getJSONObject(1).getString("value"));
        assertEquals("100.00", nodes.get("303").getJSONObject("original").getString("value"));
        assertEquals("+42.86", nodes.get("303").getJSONArray("other").getJSONObject(0).getString("value"));
        assertEquals("250.00", nodes.get("301").getJSONObject("original").getString("value"));
        assertEquals("150.00", nodes.get("302").getJSONObject("original").getString("value"));
        assertEquals("+15.38", nodes.get("302").getJSONArray("other").getJSONObject(0).getString("value"));
    }

    @Test
    void productsWithoutDataGiveTheTreeWithoutValues() {
        AttributionTestData.load();
        QueryIndexTreeParam param = marginParam(new Object[]{"P4", "P5"});

        JSONObject response = JSON.parseObject(JSON.toJSONString(new ComposeIndexTreeDataService().queryIndexTreeWithValues(param)));
        // the target index has no row for these products: each node comes without values
        JSONArray indexes = response.getJSONObject("chart").getJSONArray("indexes");
        assertEquals(4, indexes.size());
        for (int i = 0; i < indexes.size(); i++) {
            assertEquals("", indexes.getJSONObject(i).getJSONObject("original").getString("value"));
        }
    }

    @Test
    void dimensionFilterPinsSingleValuesAndTheLatestPeriodAndLeavesSeveralValuesOpen() {
        AttributionTestData.load();
        Map<String, DynamicObject> dimensions = new HashMap<>();
        for (Object id : Arrays.asList(11L, 12L, 13L)) {
            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(id, "iba_dimension");
            dimensions.put(dimension.getString("number"), dimension);
        }

        IndexTreeDimFilter filter = DimFilterHelper.buildDimFilter(filters(new Object[]{2401L, 2402L}, new Object[]{"P1", "P2"}), dimensions, "period");

        assertEquals(Arrays.asList("org", "period", "product"), filter.getSelectedFields());
        assertArrayEquals(new Object[]{100L}, filter.getDimFilter().get(11L));
        // of several periods the latest is taken
        assertArrayEquals(new Object[]{2402L}, filter.getDimFilter().get(12L));
        // several products stay a list, and the target index must pin one later
        assertArrayEquals(new Object[]{"P1", "P2"}, filter.getDimFilter().get(13L));
        assertTrue(filter.isNeedUpdateDimFilter());
    }
}
