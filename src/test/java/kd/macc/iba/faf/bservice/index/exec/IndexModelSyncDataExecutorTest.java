/*
 * Runs an index model sync end to end twice, once with the algox app parameter false and once
 * true. Each run checks the stored index values and the progress kept in ExecuteCache for the
 * request id. Setup saves the analysis model table with its sales rows, a sum index on amount, an
 * index model with org and period dimensions and its own table, and a schema filtering on both
 * dimensions. A second run after the table is dropped checks that the failure is recorded in the
 * cache.
 */
package kd.macc.iba.faf.bservice.index.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.bservice.ExcuteCacheInfo;
import kd.macc.iba.faf.bservice.ExecuteCache;
import kd.macc.iba.faf.bservice.index.IndexModelSyncDataExecParams;
import kd.macc.iba.faf.designer.ModelFixture;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.iba.faf.designer.model.ModelMetaDesigner;

class IndexModelSyncDataExecutorTest {

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void writesTheIndexRowsAndReportsFullProgress(boolean algoX) throws InterruptedException {
        ModelFixture data = new ModelFixture();
        // fas_index_algox takes the test's boolean, so the two cases differ only in this setting.
        ModelFixture.save("bos_appcustomparam", "appid", "iba", "key", "fas_index_algox", "value", String.valueOf(algoX));
        ModelMetaDesigner.create(data.model).save();
        // Org 100 has one row of 1 in period 202; in period 201, org 100 has 10 and 5 and org 101
        // has 7.
        DB.execute(DBRoute.of("fias"), "INSERT INTO t_iba_dynsales (fid, forg, fperiod, fchannel, famount) VALUES"
                + " (1, 100, 201, 'web', 10), (2, 100, 201, 'shop', 5), (3, 101, 201, 'web', 7), (4, 100, 202, 'web', 1)");
        DynamicObject revenue = ModelFixture.save("iba_fasindex", "number", "REV", "name", "Revenue", "system", data.system,
                "category", "0", "enable", "1", "precision", 2, "modeltype", "0", "model", data.model, "aggregate", "sum",
                "aggregateobject", "A", "aggmeasure", data.amount);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("iba_indexmodel");
        record.set("number", "IM01");
        record.set("name", "Revenue by org");
        record.set("system", data.system);
        record.set("enable", "1");
        ModelFixture.addDimension(record, "dimensionentry", "necessitydim", data.org, "0");
        ModelFixture.addDimension(record, "dimensionentry", "necessitydim", data.period, "1");
        record.getDynamicObjectCollection("indexentry").addNew().set("index", revenue);
        // The one index has two value types, and each becomes its own row in the table.
        record.getDynamicObjectCollection("indexentry").get(0).set("valuetype", "C-00,C-06");
        SaveServiceHelper.save(new DynamicObject[]{record});
        IndexModelBusinessDynamic indexModel = IndexModelBusinessDynamic.create(record.getPkValue());
        indexModel.setTableNumber("im_sales");
        indexModel.setTableName("Revenue by org");
        // Creates the index model's table, t_iba_im_sales, which is queried below; saveChange
        // follows and the list form iba_im_sales is read afterwards.
        indexModel.createTable();
        indexModel.saveChange();
        // the list of the index model's table filters on its dimension columns
        String listMeta = QueryServiceHelper.queryOne("bos_formmeta", "formmeta", new QFilter("number", "=", "iba_im_sales").toArray())
                .getString("formmeta");
        assertTrue(listMeta.contains("\"schemeFilters\":[\"org\",\"period\"]"), listMeta);
        DynamicObject schema = ModelFixture.save("iba_indexmodelschema", "number", "IS01", "indexmodel", record, "enable", "1");
        schema.getDynamicObjectCollection("dimensionfilter").addNew().set("dimension", data.org);
        schema.getDynamicObjectCollection("dimensionfilter").addNew().set("dimension", data.period);
        schema.getDynamicObjectCollection("dimensionfilter").forEach(f -> f.set("comparetype", "0"));
        SaveServiceHelper.save(new DynamicObject[]{schema});

        IndexModelSyncDataExecParams params = new IndexModelSyncDataExecParams();
        params.setRequestId("r-im01-" + algoX);
        params.setPkvalue((Long) record.getPkValue());
        params.setOrgList(List.of(100L));
        // Only org 100 and period 202 are synced.
        params.setPeriodList(List.of(202L));
        // The success code comes back before progress reaches 100, so progress is polled up to 300
        // times at 50 ms intervals, roughly 15 seconds.
        assertEquals("success", IndexModelSyncDataExecutor.create(params).syncExecute().getCode());
        ExcuteCacheInfo progress = ExecuteCache.get(params.getRequestId());
        for (int i = 0; i < 300 && progress.getProgress() < 100; i++) {
            Thread.sleep(50);
            progress = ExecuteCache.get(params.getRequestId());
        }
        assertEquals(100, progress.getProgress());
        assertEquals("全部执行完成，完成1个组织的取数。", progress.getMessage());
        assertEquals(List.of("执行完成。"), progress.getSuccesses());

        List<String> rows = new ArrayList<>();
        for (Row row : DB.queryDataSet("t", DBRoute.of("fias"), "SELECT forg, fperiod, findex_pk, findex_valuetype, findex_value FROM t_iba_im_sales")) {
            rows.add(row.get(0) + "/" + row.get(1) + "/" + row.get(2).equals(revenue.getPkValue()) + "/" + row.get(3) + "/"
                    + row.getBigDecimal(4).stripTrailingZeros().toPlainString());
        }
        // C-00 is 1, the amount of period 202; C-06 is 15, which equals org 100's period-201
        // amounts, 10 plus 5.
        assertEquals(List.of("100/202/true/C-00/1", "100/202/true/C-06/15"), rows);

        // a run that fails keeps its error as the request's last entry
        DB.execute(DBRoute.of("fias"), "DROP TABLE t_iba_im_sales");
        params.setRequestId("r-im01-fail-" + algoX);
        // The call still returns success, so the failure shows only in the cache.
        assertEquals("success", IndexModelSyncDataExecutor.create(params).syncExecute().getCode());
        // Waits for every thread named iba-faf_work_task to finish, so the cache holds the final
        // state when it is read.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("iba-faf_work_task".equals(thread.getName())) {
                thread.join();
            }
        }
        progress = ExecuteCache.get(params.getRequestId());
        // The error names the table in upper case, and progress stays at 0.
        assertTrue(progress.getErroMessage().contains("T_IBA_IM_SALES"), progress.toString());
        assertEquals(0, progress.getProgress());
    }
}
