/*
 * Builds the risk-scan data shared by the rsa tests. scan() loads the sales model, adds a
 * last-month analysis period with a sales row for each of orgs 100 and 101, and saves a risk
 * level, an FX code rule and an early-warning schedule. It then saves risk item RI1 on REV with
 * one range from 200 upward, and scan parameter SP1 over both orgs. save() and refs() are the
 * small builders it uses. awaitScan() joins the background scan thread, so tests can read events
 * and logs after IBARiskScanTask.execute returns.
 */
package kd.macc.iba.rsa;

import java.math.BigDecimal;
import java.time.LocalDate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.fas.FasTestData;
import kd.macc.iba.rsa.enums.RiskNumericalUnitEnum;

/**
 * Risk data on the sales model of src/test/resources/fasdata: the risk item watches REV (index 301)
 * by org and analysis period; last month's sales are 250 for org 100 and 100 for org 101; the
 * trigger range is 200 and above (in units of one).
 */
public final class RiskTestData {

    private RiskTestData() {
    }

    /**
     * fieldValues alternate field name and value. An odd count throws at the last name, and a name
     * that is not a String throws ClassCastException. Returns the id the record gets on save.
     */
    public static long save(String entity, Object... fieldValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record.getLong("id");
    }

    /**
     * Appends one row per id to a multi-reference collection, each row holding the loaded record
     * in fbasedataid; the record is not saved here.
     */
    private static void refs(DynamicObject record, String field, String entity, long... ids) {
        DynamicObjectCollection rows = record.getDynamicObjectCollection(field);
        for (long id : ids) {
            rows.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(id, entity));
        }
    }

    /** The sales model with last month's rows, a risk item on REV and the scan parameter SP1; agent: the item watches agent index 401 and notifies user 1. */
    public static void scan(boolean agent) {
        FasTestData.load(false);
        // The period is taken from the current date so it matches the scan's last-month rule. The
        // quarter is (month - 1) / 3 + 1; for example, month 5 gives 4 / 3 + 1 = 2.
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        long period = save("iba_analysisperiod", "number", String.format("FY%04d.M%02d", lastMonth.getYear(), lastMonth.getMonthValue()), "name", "上月", "year", lastMonth.getYear(),
            "yquarter", (lastMonth.getMonthValue() - 1) / 3 + 1, "ymonth", lastMonth.getMonthValue(), "level", 4,
            "isadjust", "0", "enable", "1");
        // Org 100's 250 falls in the range of 200 and above, while org 101's 100 does not.
        save("iba_dynsales", "org", 100L, "period", period, "product", "P1", "amount", new BigDecimal("250"), "cost", BigDecimal.ONE);
        save("iba_dynsales", "org", 101L, "period", period, "product", "P1", "amount", new BigDecimal("100"), "cost", BigDecimal.ONE);
        DynamicObject rev = BusinessDataServiceHelper.loadSingle(301L, "iba_fasindex");
        // REV is saved without a creating org; the agent-index test shows REV then checked in both
        // orgs.
        rev.set("createorg", null);
        rev.set("unitcategory", "3");
        SaveServiceHelper.save(new DynamicObject[]{rev});
        long high = save("iba_risklevel", "number", "H", "name", "高", "risklevelseq", 1, "heatdiacolor", "1");
        // Prefix FX with a four-digit sequence starting after 0 numbers the first event FX0001.
        save("bos_coderule", "entity", "iba_riskevent", "prefix", "FX", "seqlength", 4, "lastseq", 0);
        long warn = save("bos_earlywarn", "name", "风险事件预警", "entity", "iba_riskevent", "receivers", "财务经理");
        save("bos_warnschedule", "id", 2291469257290237952L, "name", "风险预警监控方案", "earlywarn", warn);

        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("iba_riskitem");
        item.set("number", "RI1");
        item.set("name", "收入过高");
        item.set("enable", "1");
        item.set("indexsource", agent ? "agentindex" : "fasindex");
        item.set("fasindex", rev);
        item.set("model", BusinessDataServiceHelper.loadSingle(10L, "iba_anasystemsetting"));
        // Only the agent variant rewrites agent index 401's first two dimension rows, links it to
        // REV, and adds the notified user and two iba app parameters.
        if (agent) {
            DynamicObject agentIndex = BusinessDataServiceHelper.loadSingle(401L, "iba_agentindex");
            DynamicObjectCollection dims = agentIndex.getDynamicObjectCollection("dimentry");
            dims.get(0).set("dimnesstype", "0");
            dims.get(1).set("dimnesstype", "1");
            agentIndex.set("fasindex", rev);
            agentIndex.set("enable", "1");
            SaveServiceHelper.save(new DynamicObject[]{agentIndex});
            item.set("agentindex", agentIndex);
            save("bos_user", "id", 1L, "name", "张三");
            refs(item, "alternoticeuser", "bos_user", 1L);
            save("bos_appparameter", "appid", "iba", "key", "riskwarning", "value", "3", "type", "int");
            save("bos_appparameter", "appid", "iba", "key", "decimalpoint", "value", "2", "type", "int");
        }
        item.set("valuetype", "00");
        item.set("numericalunit", RiskNumericalUnitEnum.NULL.getCode());
        refs(item, "defaultdimension", "iba_dimension", 11L, 12L);
        // The single trigger range runs from 200 to +∞ at the high level, on index REV.
        DynamicObject range = item.getDynamicObjectCollection("entryentity").addNew();
        range.set("start", "200");
        range.set("end", "+∞");
        range.set("level", BusinessDataServiceHelper.loadSingle(high, "iba_risklevel"));
        range.set("influence", "收入异常");
        range.set("index_fasindex", rev);
        SaveServiceHelper.save(new DynamicObject[]{item});

        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("iba_scanparam");
        param.set("number", "SP1");
        param.set("enable", "1");
        param.set("periodtype", ",1,");
        param.set("analysisperiod", "2");
        param.set("scanobject", "2");
        // Scan orgs 100 and 101 give the scan test one execution log per org.
        refs(param, "scanorg", "bos_org", 100L, 101L);
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    /** Waits for the scan thread that the scan task started. */
    public static void awaitScan() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("AutoScanService".equals(thread.getName())) {
                thread.join();
            }
        }
    }
}
