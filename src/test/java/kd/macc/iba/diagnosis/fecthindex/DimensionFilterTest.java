/*
 * Checks how buildFAFDimensionParam turns an index's dimensions into filters keyed by dimension
 * id. It uses an index with five dimensions. The call is made twice: once with channel as the
 * statistic dimension, a product value chosen and region passed as the last argument, then again
 * with org as the statistic dimension.
 */
package kd.macc.iba.diagnosis.fecthindex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The dimension-filter rule of a metric query: the org of the query, unless the org is a statistic
 * dimension (then all orgs); every period asked; the chosen value of another dimension; an open filter
 * for a statistic or composition dimension not chosen.
 */
class DimensionFilterTest {

    @Test
    void filtersOfOrgPeriodsChosenAndStatisticDimensions() {
        // Resets the data store, then saves five dimensions whose ids 11 to 15 are the keys of the
        // filter map.
        DataStore.reset();
        save("iba_dimension", "{'id': 11, 'number': 'org'}", "{'id': 12, 'number': 'period'}",
                "{'id': 13, 'number': 'product'}", "{'id': 14, 'number': 'channel'}", "{'id': 15, 'number': 'region'}");
        DynamicObject index = BusinessDataServiceHelper.newDynamicObject("iba_agentindex");
        index.set("id", 401L);
        // Each pair is a dimension id and the dimnesstype saved on its entry.
        long[][] dims = {{11, 0}, {12, 1}, {13, 3}, {14, 3}, {15, 3}};
        for (long[] dim : dims) {
            DynamicObject entry = index.getDynamicObjectCollection("dimentry").addNew();
            entry.set("dimension", BusinessDataServiceHelper.loadSingle(dim[0], "iba_dimension"));
            entry.set("dimnesstype", String.valueOf(dim[1]));
        }
        SaveServiceHelper.save(new DynamicObject[]{index});
        DynamicObject metric = BusinessDataServiceHelper.loadSingle(401L, "iba_agentindex");

        Set<String> numbers = new LinkedHashSet<>();
        JSONObject types = new JSONObject();
        // Org 100 is the query's org and 2401, 2402 the periods; numbers and types are filled in
        // by the call as it runs.
        Map<Long, Object[]> filters = MetricQueryUtil.buildFAFDimensionParam(metric, 100L, new LinkedHashSet<>(Arrays.asList("2401", "2402")),
                JSON.parseArray("['channel']"), JSON.parseObject("{'product': '1301'}"), numbers, types, "region");
        assertArrayEquals(new Object[]{100L}, filters.get(11L));
        assertArrayEquals(new Object[]{"2401", "2402"}, filters.get(12L));
        assertArrayEquals(new Object[]{"1301"}, filters.get(13L));
        // An empty array is the open filter, given here to the statistic dimension channel and to
        // region, passed as the last argument.
        assertArrayEquals(new Object[]{}, filters.get(14L));
        assertArrayEquals(new Object[]{}, filters.get(15L));
        // The types object maps type code "0" to org and "1" to period, as read from the index
        // entries.
        assertEquals("org", types.getString("0"));
        assertEquals("period", types.getString("1"));

        Map<Long, Object[]> byOrg = MetricQueryUtil.buildFAFDimensionParam(metric, 100L, new LinkedHashSet<>(Arrays.asList("2402")),
                JSON.parseArray("['org']"), new JSONObject(), new LinkedHashSet<>(), new JSONObject(), "");
        // With org as a statistic dimension, org 100 is dropped and the org filter is open.
        assertArrayEquals(new Object[]{}, byOrg.get(11L));
    }

    /**
     * Copies each field of a single-quoted JSON record onto a new object of the entity and saves
     * it on its own.
     */
    private static void save(String entity, String... records) {
        for (String record : records) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
            JSON.parseObject(record).forEach(object::set);
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
    }
}
