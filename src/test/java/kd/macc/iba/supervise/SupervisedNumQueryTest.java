/*
 * Sets up two industries, two indexes, two industry mappings with different creation dates and
 * four benchmark rows. It then checks that SupervisedNumQueryHelper, and the same-named helpers in
 * faf.supervise and diagnosis.fecthindex, pick the mapping in force for a year. It also checks
 * that they return the benchmark rows for an industry, mapping, enterprise scale, release year and
 * optional form filters. Each test starts from a reset store, so the fixed ids never clash.
 */
package kd.macc.iba.supervise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Job 11.2: an industry's benchmark values for a release year, through the industry mapping in force. */
class SupervisedNumQueryTest {

    @BeforeEach
    void data() {
        DataStore.reset();
        save("iba_sywg_industry", "{'id': 301, 'number': '801120', 'name': '食品饮料'}", "{'id': 302, 'number': '001030', 'name': '工业'}");
        save("iba_epe_index", "{'id': 701, 'number': 'ROE', 'name': '净资产收益率'}", "{'id': 702, 'number': 'DAR', 'name': '资产负债率'}");
        // Mapping 801 (created 2023) ties benchmark group 611 to industry 301, and mapping 802
        // (created 2024) ties group 601 to it.
        mapping(801, "2023-02-01", 611, 301);
        mapping(802, "2024-03-01", 601, 301);
        // Rows 901 and 902 are group 601, scale A and year 2023; 903 differs in scale and 904 in
        // group.
        save("iba_epe_db",
                "{'id': 901, 'index': 701, 'group': 601, 'enterprisescale': 'A', 'releaseyear': '2023', 'excellentvalue': 15.2, 'goodvalue': 10.1, 'average': 6.5, 'lowervalue': 2.3, 'worsevalue': -4}",
                "{'id': 902, 'index': 702, 'group': 601, 'enterprisescale': 'A', 'releaseyear': '2023', 'excellentvalue': 45, 'goodvalue': 52.3, 'average': 60.1, 'lowervalue': 70.4, 'worsevalue': 85}",
                "{'id': 903, 'index': 701, 'group': 601, 'enterprisescale': 'B', 'releaseyear': '2023', 'excellentvalue': 13, 'goodvalue': 9, 'average': 5.2, 'lowervalue': 1.1, 'worsevalue': -6.3}",
                "{'id': 904, 'index': 701, 'group': 611, 'enterprisescale': 'A', 'releaseyear': '2023', 'excellentvalue': 12, 'goodvalue': 8, 'average': 4, 'lowervalue': 1, 'worsevalue': -3}");
    }

    /**
     * Each record's JSON keys are set as fields, ids included, and each record is saved on its
     * own.
     */
    private static void save(String entity, String... records) {
        for (String record : records) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
            JSON.parseObject(record).forEach(object::set);
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
    }

    private static void mapping(long id, String createTime, long epeClass, long sywgClass) {
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("iba_industrymapping");
        mapping.set("id", id);
        // fastjson parses the quoted date string into a java.util.Date.
        mapping.set("createtime", JSON.parseObject("'" + createTime + "'", java.util.Date.class));
        DynamicObject entry = mapping.getDynamicObjectCollection("entryentity").addNew();
        // The references are built from the entity types and primary keys only; nothing is loaded.
        entry.set("epeclass", new DynamicObject(BusinessDataServiceHelper.newDynamicObject("iba_epe_class").getDynamicObjectType(), epeClass));
        entry.set("sywgclass", new DynamicObject(BusinessDataServiceHelper.newDynamicObject("iba_sywg_industry").getDynamicObjectType(), sywgClass));
        SaveServiceHelper.save(new DynamicObject[]{mapping});
    }

    /**
     * Formats each row as "index:excellent/worse", with trailing zeros stripped so that 45.00
     * prints as 45.
     */
    private static String rows(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getString("index") + ":" + r.getBigDecimal("excellentvalue").stripTrailingZeros().toPlainString()
                + "/" + r.getBigDecimal("worsevalue").stripTrailingZeros().toPlainString()).collect(Collectors.joining(", "));
    }

    @Test
    void benchmarkValuesOfAnIndustryAndYear() {
        // The cases below show the mapping created latest but no later than the year: 2024 and
        // 2025 give 802, 2023 gives 801, and 2022 precedes both, giving null.
        DynamicObject mapping = SupervisedNumQueryHelper.queryIndustryMapping(2024);
        assertEquals(802L, mapping.getLong("id"));
        assertEquals(801L, SupervisedNumQueryHelper.queryIndustryMapping(2023).getLong("id"));
        assertEquals(802L, SupervisedNumQueryHelper.queryIndustryMapping(2025).getLong("id"));
        assertNull(SupervisedNumQueryHelper.queryIndustryMapping(2022));
        assertEquals(801L, kd.macc.iba.faf.supervise.SupervisedNumQueryHelper.queryIndustryMapping(2023).getLong("id"));
        assertEquals(801L, kd.macc.iba.diagnosis.fecthindex.SupervisedNumQueryHelper.queryIndustryMapping(2023).getLong("id"));

        // Industry 301 under mapping 802 resolves to group 601, so only 901 and 902 match; 903
        // fails on scale and 904 on group.
        assertEquals("净资产收益率:15.2/-4, 资产负债率:45/85",
                rows(SupervisedNumQueryHelper.queryEpeMappingDbValueFromForm("301", "802", "A", "2023", null)));
        // the economic type comes from the mapping: a form filter on it is passed over; one on the index goes to its name
        QFilter[] filters = {new QFilter("group", "=", 611L), new QFilter("index", "like", "%收益%")};
        // The group filter of 611 is ignored, and "like %收益%" matched on the index name keeps only
        // ROE.
        assertEquals("净资产收益率:15.2/-4", rows(SupervisedNumQueryHelper.queryEpeMappingDbValueFromForm("301", "802", "A", "2023", filters)));
        // Under mapping 801, industry 301 resolves to group 611, which leaves only row 904.
        assertEquals("净资产收益率:12/-3", rows(kd.macc.iba.faf.supervise.SupervisedNumQueryHelper.queryEpeMappingDbValueFromForm("301", "801", "A", "2023", null)));
        // Industry 302 appears in no mapping, so no rows come back.
        assertEquals(0, SupervisedNumQueryHelper.queryEpeMappingDbValueFromForm("302", "802", "A", "2023", null).size());
        assertEquals("302", SupervisedNumQueryHelper.querySywgDefaultId());
    }
}
