package kd.macc.iba.rsa.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.fas.FasTestData;
import kd.macc.iba.rsa.enums.RiskEventStatusEnum;
import kd.macc.iba.rsa.enums.RiskNumericalUnitEnum;
import kd.macc.iba.rsa.helper.RiskEventHelper;
import kd.macc.iba.rsa.model.RiskScanDTO;
import kd.macc.iba.rsa.utils.IntervalUtil;
import kd.macc.iba.rsa.utils.UnitConversionUtil;

/**
 * Jobs 9.1 and 9.2 on the sales model of src/test/resources/fasdata: the risk item watches REV (index
 * 301) by org and analysis period; last month's sales are 250 for org 100 and 100 for org 101; the
 * trigger range is 200 and above (in units of one).
 */
class RiskScanTaskTest {

    private static long save(String entity, Object... fieldValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record.getLong("id");
    }

    private static void refs(DynamicObject record, String field, String entity, long... ids) {
        DynamicObjectCollection rows = record.getDynamicObjectCollection(field);
        for (long id : ids) {
            rows.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(id, entity));
        }
    }

    private static void scanData() {
        FasTestData.load(false);
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        long period = save("iba_analysisperiod", "number", "LAST", "name", "上月", "year", lastMonth.getYear(),
            "yquarter", (lastMonth.getMonthValue() - 1) / 3 + 1, "ymonth", lastMonth.getMonthValue(), "level", 4,
            "isadjust", "0", "enable", "1");
        save("iba_dynsales", "org", 100L, "period", period, "product", "P1", "amount", new BigDecimal("250"), "cost", BigDecimal.ONE);
        save("iba_dynsales", "org", 101L, "period", period, "product", "P1", "amount", new BigDecimal("100"), "cost", BigDecimal.ONE);
        DynamicObject rev = BusinessDataServiceHelper.loadSingle(301L, "iba_fasindex");
        rev.set("createorg", null);
        SaveServiceHelper.save(new DynamicObject[]{rev});
        long high = save("iba_risklevel", "number", "H", "name", "高", "risklevelseq", 1);
        save("bos_coderule", "entity", "iba_riskevent", "prefix", "FX", "seqlength", 4, "lastseq", 0);
        long warn = save("bos_earlywarn", "name", "风险事件预警", "entity", "iba_riskevent", "receivers", "财务经理");
        save("bos_warnschedule", "id", 2291469257290237952L, "name", "风险预警监控方案", "earlywarn", warn);

        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("iba_riskitem");
        item.set("number", "RI1");
        item.set("name", "收入过高");
        item.set("enable", "1");
        item.set("indexsource", "fasindex");
        item.set("fasindex", rev);
        item.set("valuetype", "00");
        item.set("numericalunit", RiskNumericalUnitEnum.NULL.getCode());
        refs(item, "defaultdimension", "iba_dimension", 11L, 12L);
        DynamicObject range = item.getDynamicObjectCollection("entryentity").addNew();
        range.set("start", "200");
        range.set("end", "+∞");
        range.set("level", BusinessDataServiceHelper.loadSingle(high, "iba_risklevel"));
        range.set("influence", "收入异常");
        SaveServiceHelper.save(new DynamicObject[]{item});

        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("iba_scanparam");
        param.set("number", "SP1");
        param.set("enable", "1");
        param.set("periodtype", ",1,");
        param.set("analysisperiod", "2");
        param.set("scanobject", "2");
        refs(param, "scanorg", "bos_org", 100L, 101L);
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    private static void awaitScan() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("AutoScanService".equals(thread.getName())) {
                thread.join();
            }
        }
    }

    @Test
    void scanSavesAnEventWhereTheValueFallsInTheRangeAndALogForEachOrg() throws InterruptedException {
        scanData();
        long param = QueryServiceHelper.queryOne("iba_scanparam", "id", null).getLong("id");
        Map<String, Object> map = new HashMap<>();
        map.put("scanparam", "{\"number\": \"iba_scanparam\", \"id\": " + param + "}");
        new IBARiskScanTask().execute(RequestContext.get(), map);
        awaitScan();

        DynamicObjectCollection events = QueryServiceHelper.query("iba_riskevent", "org,value,rang,billno", null);
        assertEquals(1, events.size());
        assertEquals(100L, events.get(0).getLong("org"));
        assertEquals(0, new BigDecimal("250").compareTo(events.get(0).getBigDecimal("value")));
        assertEquals("FX0001", events.get(0).getString("billno"));
        DynamicObjectCollection logs = QueryServiceHelper.query("iba_exelog", "org_id,eventcount,result", null, "org_id");
        assertEquals(2, logs.size());
        assertEquals(List.of(100L, 101L), List.of(logs.get(0).getLong("org_id"), logs.get(1).getLong("org_id")));
        assertEquals(List.of(1, 0), List.of(logs.get(0).getInt("eventcount"), logs.get(1).getInt("eventcount")));
        // the events saved run the risk early-warning schedule once
        assertEquals("Success", QueryServiceHelper.queryOne("bos_warnlog", "status", null).getString("status"));

        // a parameter that names no scan parameter runs nothing
        map.put("scanparam", "{\"number\": \"other\", \"id\": " + param + "}");
        new IBARiskScanTask().execute(RequestContext.get(), map);
        awaitScan();
        assertEquals(1, QueryServiceHelper.query("iba_riskevent", "id", null).size());
    }

    @Test
    void overdueTaskFlipsPastPlansAndEventStatusChangesKeepTheirHistory() {
        FasTestData.load(false);
        Date now = new Date();
        Date longAgo = Date.from(LocalDate.now().minusDays(5).atStartOfDay(ZoneId.systemDefault()).toInstant());
        DynamicObject risk = BusinessDataServiceHelper.newDynamicObject("iba_risk");
        risk.set("billno", "R1");
        risk.set("billstatus", "C");
        DynamicObjectCollection plans = risk.getDynamicObjectCollection("calentryentity");
        plans.addNew().set("c_plandate", longAgo);
        plans.get(0).set("c_isoverdue", "0");
        plans.addNew().set("c_plandate", now);
        plans.get(1).set("c_isoverdue", "0");
        SaveServiceHelper.save(new DynamicObject[]{risk});

        new IBARiskOverDueTask().execute(RequestContext.get(), new HashMap<>());
        DynamicObjectCollection saved = BusinessDataServiceHelper.loadSingle(risk.getLong("id"), "iba_risk")
            .getDynamicObjectCollection("calentryentity");
        assertEquals(List.of("1", "0"), List.of(saved.get(0).getString("c_isoverdue"), saved.get(1).getString("c_isoverdue")));

        long event = save("iba_riskevent", "billno", "E1", "status", "0");
        RiskEventHelper.processEvent(new Object[]{event}, RiskEventStatusEnum.PROCESSIND, "已联系销售部");
        RiskEventHelper.processEvent(new Object[]{event}, RiskEventStatusEnum.CLOSE, "已关闭");
        DynamicObject processed = BusinessDataServiceHelper.loadSingle(event, "iba_riskevent");
        assertEquals("3", processed.getString("status"));
        DynamicObjectCollection history = processed.getDynamicObjectCollection("remarkentryentity");
        assertEquals(List.of("2", "3"), List.of(history.get(0).getString("remarkstatus"), history.get(1).getString("remarkstatus")));
        assertEquals("已联系销售部", history.get(0).getString("processremark"));
    }

    @Test
    void triggerRangesBoundsAndUnits() {
        assertTrue(IntervalUtil.isInTheInterval("200", "[200, +∞)"));
        assertFalse(IntervalUtil.isInTheInterval("199.99", "[200, +∞)"));
        assertFalse(IntervalUtil.isInTheInterval("300", "(-∞, 300)"));
        assertTrue(IntervalUtil.isInTheInterval("-5", "(-∞，300)"));
        // a range entered in ten-thousands is compared in units of one, the event's value shown back in them
        assertEquals("20000", UnitConversionUtil.originalConversion(new BigDecimal("2"), RiskNumericalUnitEnum.TENTHOUSAND));
        assertEquals(0, new BigDecimal("2.5").compareTo(UnitConversionUtil.conversion(new BigDecimal("25000"), 2, RiskNumericalUnitEnum.TENTHOUSAND)));
    }

    @Test
    void periodRulesFollowTheScanDay() {
        FasTestData.load(false);
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("iba_scanparam");
        param.set("analysisperiod", "4");
        param.set("accountperiodoffset", "1");
        LocalDate lastQuarter = LocalDate.now().minusMonths(3);
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        assertEquals(new QFilter("year", "=", lastQuarter.getYear()).and("yquarter", "=", (lastQuarter.getMonthValue() - 1) / 3 + 1)
            .and("ymonth", "=", 0).toString(), RiskScanDTO.getAnalysisPeriodQFilter(param).toString());
        assertEquals(new QFilter("periodyear", "=", lastMonth.getYear()).and("periodquarter", "=", (lastMonth.getMonthValue() - 1) / 3 + 1)
            .and("periodnumber", "=", lastMonth.getMonthValue()).toString(), RiskScanDTO.getAccountPeriodQFilter(param).toString());
    }
}
