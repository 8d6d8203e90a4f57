/*
 * Builds get-value models on the model fixture and checks three ways they read data. A join-table
 * query is copied into the model's own table, a ChatBI dataset is summed by dimension through an
 * index query, and a ChatBI date range keeps only its inclusive days. getvModel gives each model
 * the fixture's org and period dimensions and its amount measure; each test then sets its
 * source-specific config and saves the model before the service under test reads it. Results are
 * flattened to strings so a whole row set can be checked in one assertion.
 */
package kd.macc.iba.faf.bservice.getv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.bservice.getv.chatbi.ChatBIServiceImpl;
import kd.macc.iba.faf.bservice.index.IndexCalcParam;
import kd.macc.iba.faf.designer.ModelFixture;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;

class GetValueModelTest {

    /**
     * sourceType together with the key/value pair picks the data source: "0" with
     * getdataconfig_tag in the join test, and "2" with datasetv in the ChatBI tests. Org is added
     * as dimension entry 0 and period as entry 1, which the ChatBI tests rely on when they reach
     * entries by index.
     */
    private static DynamicObject getvModel(ModelFixture data, String number, String sourceType, String key, String value) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("iba_getvaluemodel");
        model.set("number", number);
        model.set("name", number);
        model.set("system", data.system);
        model.set("sourcedatatype", sourceType);
        model.set(key, value);
        ModelFixture.addDimension(model, "entryentitydimension", "necessitydim", data.org, "0");
        ModelFixture.addDimension(model, "entryentitydimension", "necessitydim", data.period, "1");
        model.getDynamicObjectCollection("entryentitymeasure").addNew().set("measure", data.amount);
        return model;
    }

    /** Each row of the statement as its values joined by "/", decimals without trailing zeros. */
    private static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        for (Row row : DB.queryDataSet("t", DBRoute.of("fias"), sql)) {
            List<String> values = new ArrayList<>();
            // Exactly four columns are read, so the statement must select at least four.
            for (int i = 0; i < 4; i++) {
                Object value = row.get(i);
                // stripTrailingZeros prints a stored 10.0000000000 as 10, and String.valueOf
                // prints a null column as null.
                values.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value));
            }
            rows.add(String.join("/", values));
        }
        return rows;
    }

    @Test
    void fillsTheTableFromItsJoinTableQuery() {
        ModelFixture data = new ModelFixture();
        DynamicObject east = BusinessDataServiceHelper.loadSingle(100L, "bos_org");
        DynamicObject south = BusinessDataServiceHelper.loadSingle(101L, "bos_org");
        DynamicObject january = BusinessDataServiceHelper.loadSingle(201L, "iba_analysisperiod");
        ModelFixture.save("demo_sales", "org", east, "period", january, "amount", new BigDecimal("10"));
        ModelFixture.save("demo_sales", "org", south, "period", january, "amount", new BigDecimal("20"));
        ModelFixture.save("demo_cost", "org", east, "period", january, "cost", new BigDecimal("4"));
        // Costs are left-joined onto sales by org and period; the south org has no cost row, so
        // its cost comes out null.
        DynamicObject model = getvModel(data, "G01", "0", "getdataconfig_tag", "{\"entity\": \"demo_sales\", \"fields\": \"org, period, amount\","
                + " \"joins\": [{\"entity\": \"demo_cost\", \"fields\": \"org, period, cost\", \"on\": {\"org\": \"org\", \"period\": \"period\"},"
                + " \"type\": \"left\"}]}");
        model.set("tablenumber", "iba_getvsales");
        // This second measure gives the table a cost column next to amount.
        model.getDynamicObjectCollection("entryentitymeasure").addNew().set("measure", data.cost);
        SaveServiceHelper.save(new DynamicObject[]{model});

        GetValueModelBusinessDynamic getv = GetValueModelBusinessDynamic.create(model);
        // The table change must be saved and report true before syncing can fill the table.
        assertTrue(getv.saveTableChange());
        getv.createGetValueService().syncdata(null);
        // After two syncs the check below still finds two rows, so the second sync adds no rows.
        getv.createGetValueService().syncdata(null);

        // each row with a new id, a Long past the int range
        assertEquals(List.of("100/201/10/4", "101/201/20/null"),
                rows("SELECT forg, fperiod, famount, fcost FROM t_iba_getvsales WHERE fid > 2147483647 ORDER BY forg"));
    }

    @Test
    void sumsAChatBIDataSetByDimension() {
        ModelFixture data = new ModelFixture();
        DBRoute route = DBRoute.of("fias");
        // Raw dataset: org E has 5 and 7 in M01, S has 3 in M01, and E has 1 in M02.
        DB.execute(route, "CREATE TABLE t_chatbi_sales (org_code VARCHAR, ym VARCHAR, amt DECIMAL(20,2))");
        DB.execute(route, "INSERT INTO t_chatbi_sales VALUES ('E', 'FY2024.M01', 5), ('E', 'FY2024.M01', 7), ('S', 'FY2024.M01', 3),"
                + " ('E', 'FY2024.M02', 1)");
        DynamicObject model = getvModel(data, "G02", "2", "datasetv", "{\"id\": 9, \"tableName\": \"t_chatbi_sales\"}");
        // Entries 0 and 1 are org and period, as getvModel added them; each links its dataset
        // column to the member's number field.
        model.getDynamicObjectCollection("entryentitydimension").get(0).set("qingdimensionv", "org_code");
        model.getDynamicObjectCollection("entryentitydimension").get(0).set("linkfieldv", "number");
        model.getDynamicObjectCollection("entryentitydimension").get(1).set("qingdimensionv", "ym");
        model.getDynamicObjectCollection("entryentitydimension").get(1).set("linkfieldv", "number");
        SaveServiceHelper.save(new DynamicObject[]{model});

        // an index on the model, calculated as a chat's index query calculates it
        DynamicObject index = ModelFixture.save("iba_fasindex", "number", "REVBI", "name", "REVBI", "system", data.system,
                "category", "0", "enable", "1", "modeltype", "1", "getvaluemodel", model, "aggregate", "list", "qingindexnumberv", "amt");
        Map<Long, Object[]> filters = new LinkedHashMap<>();
        // Filters are keyed by dimension id. The expected 12 is 5 plus 7, the two M01 rows for E,
        // so org 100 and period 201 meet codes E and FY2024.M01 through their numbers.
        filters.put((Long) data.org.getPkValue(), new Object[]{100L});
        filters.put((Long) data.period.getPkValue(), new Object[]{201L});
        // C-00 is the requested value type, and its result comes back in the _c00_ column.
        DataSet result = FasIndexHelper.queryFasIndexData(new QueryFasIndexParam((Long) index.getPkValue(), "C-00", filters));
        List<String> rows = new ArrayList<>();
        for (Row row : result) {
            rows.add(row.get("org") + "/" + row.get("period") + "/" + row.getBigDecimal("_c00_").stripTrailingZeros().toPlainString());
        }
        assertEquals(List.of("100/201/12"), rows);
    }

    @Test
    void aChatBIDateRangeEndsWithItsLastDay() {
        ModelFixture data = new ModelFixture();
        DB.execute(DBRoute.of("fias"), "CREATE TABLE t_chatbi_days (org_code VARCHAR, sold DATE, amt DECIMAL(20,2))");
        DB.execute(DBRoute.of("fias"), "INSERT INTO t_chatbi_days VALUES ('E', '2024-01-30', 5), ('E', '2024-01-31', 7),"
                + " ('E', '2024-02-01', 100)");
        // This dimension has type 4 and becomes entry 2, tied to the date column sold; no link
        // field is set for it.
        DynamicObject day = ModelFixture.save("iba_dimension", "number", "day", "name", "Day", "system", data.system,
                "dimensiontype", "4", "systemsource", "0");
        DynamicObject model = getvModel(data, "G03", "2", "datasetv", "{\"id\": 9, \"tableName\": \"t_chatbi_days\"}");
        model.getDynamicObjectCollection("entryentitydimension").get(0).set("qingdimensionv", "org_code");
        model.getDynamicObjectCollection("entryentitydimension").get(0).set("linkfieldv", "number");
        ModelFixture.addDimension(model, "entryentitydimension", "necessitydim", day, "3");
        model.getDynamicObjectCollection("entryentitydimension").get(2).set("qingdimensionv", "sold");
        SaveServiceHelper.save(new DynamicObject[]{model});

        // January 30 to 31: the sales of February 1 stay out
        IndexCalcParam param = new IndexCalcParam();
        param.getParams().put((Long) data.org.getPkValue(), new Object[]{100L});
        // The two day values form a range that includes its end day: 5 on the 30th plus 7 on the
        // 31st gives 12, whereas including February 1 would give 112.
        param.getParams().put((Long) day.getPkValue(), new Object[]{"2024-01-30", "2024-01-31"});
        Map<String, String> amounts = new LinkedHashMap<>();
        // Maps the dataset column amt to the output column amount, which is read below.
        amounts.put("amt", "amount");
        BigDecimal total = BigDecimal.ZERO;
        for (Row row : new ChatBIServiceImpl(GetValueModelBusinessDynamic.create(model)).queryDataSet(param, amounts, 0)) {
            total = total.add(row.getBigDecimal("amount"));
        }
        // compareTo ignores scale, and the total's text serves as the failure message.
        assertEquals(0, new BigDecimal("12").compareTo(total), total.toPlainString());
    }
}
