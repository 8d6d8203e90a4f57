/*
 * Tests the risk schedule code on the RiskTestData and FasTestData fixtures. IBARiskScanTask runs
 * its scan on a thread that awaitScan joins, then saves events, execution logs and a warning log.
 * The other tests cover RiskCheckHelper.buildCalculateDTOs across indexes and orgs,
 * IBARiskOverDueTask and RiskEventHelper.processEvent on saved bills, interval and unit helpers,
 * and the period filters RiskScanDTO derives from a scan parameter.
 */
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.fas.FasTestData;
import kd.macc.iba.rsa.enums.RiskEventStatusEnum;
import kd.macc.iba.rsa.enums.RiskNumericalUnitEnum;
import kd.macc.iba.rsa.RiskTestData;
import kd.macc.iba.rsa.helper.RiskCheckHelper;
import kd.macc.iba.rsa.helper.RiskEventHelper;
import kd.macc.iba.rsa.model.RiskCalculateDTO;
import kd.macc.iba.rsa.model.RiskScanDTO;
import kd.macc.iba.rsa.utils.IntervalUtil;
import kd.macc.iba.rsa.utils.UnitConversionUtil;

/**
 * Jobs 9.1 and 9.2 on the scan data of RiskTestData.
 */
class RiskScanTaskTest {

    @Test
    void scanSavesAnEventWhereTheValueFallsInTheRangeAndALogForEachOrg() throws InterruptedException {
        RiskTestData.scan(false);
        long param = QueryServiceHelper.queryOne("iba_scanparam", "id", null).getLong("id");
        Map<String, Object> map = new HashMap<>();
        // The parameter names the entity iba_scanparam and the id of SP1.
        map.put("scanparam", "{\"number\": \"iba_scanparam\", \"id\": " + param + "}");
        new IBARiskScanTask().execute(RequestContext.get(), map);
        // execute returns before the scan ends, so the test joins the scan thread before reading.
        RiskTestData.awaitScan();

        DynamicObjectCollection events = QueryServiceHelper.query("iba_riskevent", "org,value,rang,billno", null);
        // Only org 100's 250 lies in [200, +∞). compareTo ignores scale, and FX0001 comes from the
        // code rule.
        assertEquals(1, events.size());
        assertEquals(100L, events.get(0).getLong("org"));
        assertEquals(0, new BigDecimal("250").compareTo(events.get(0).getBigDecimal("value")));
        assertEquals("FX0001", events.get(0).getString("billno"));
        // Logs are sorted by org: one per scanned org, with 1 event for org 100 and 0 for org 101.
        DynamicObjectCollection logs = QueryServiceHelper.query("iba_exelog", "org_id,eventcount,result", null, "org_id");
        assertEquals(2, logs.size());
        assertEquals(List.of(100L, 101L), List.of(logs.get(0).getLong("org_id"), logs.get(1).getLong("org_id")));
        assertEquals(List.of(1, 0), List.of(logs.get(0).getInt("eventcount"), logs.get(1).getInt("eventcount")));
        // the events saved run the risk early-warning schedule once
        assertEquals("Success", QueryServiceHelper.queryOne("bos_warnlog", "status", null).getString("status"));

        // a parameter that names no scan parameter runs nothing
        map.put("scanparam", "{\"number\": \"other\", \"id\": " + param + "}");
        // With number "other", no scan runs, so the event count stays at 1.
        new IBARiskScanTask().execute(RequestContext.get(), map);
        RiskTestData.awaitScan();
        assertEquals(1, QueryServiceHelper.query("iba_riskevent", "id", null).size());
    }

    @Test
    void withoutACodeRuleOnlyTheOrgThatRaisedAnEventGetsAFailedLog() throws InterruptedException {
        RiskTestData.scan(false);
        // Deleting the code rule leaves event numbering without a rule; the logs then record
        // result "2" for org 100 and "3" for org 101.
        DeleteServiceHelper.delete("bos_coderule", null);
        long param = QueryServiceHelper.queryOne("iba_scanparam", "id", null).getLong("id");
        new IBARiskScanTask().execute(RequestContext.get(), Map.of("scanparam", "{\"number\": \"iba_scanparam\", \"id\": " + param + "}"));
        RiskTestData.awaitScan();
        DynamicObjectCollection logs = QueryServiceHelper.query("iba_exelog", "org,result", null, "org");
        // org 100's events get a failed log; org 101, which raised none, inherits none of them
        assertEquals(2, logs.size());
        assertEquals(List.of("2", "3"), List.of(logs.get(0).getString("result"), logs.get(1).getString("result")));
    }

    @Test
    void eachIndexOfAnAgentIndexItemIsCheckedInItsOwnOrgs() {
        RiskTestData.scan(true);
        // Giving cost index 302 creating org 100, and adding a range on it to the item, lets the
        // two indexes differ in the orgs they are checked in.
        DynamicObject cost = BusinessDataServiceHelper.loadSingle(302L, "iba_fasindex");
        cost.set("createorg", BusinessDataServiceHelper.loadSingle(100L, "bos_org"));
        SaveServiceHelper.save(new DynamicObject[]{cost});
        DynamicObject item = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("iba_riskitem", "id", null).getLong("id"), "iba_riskitem");
        DynamicObject range = item.getDynamicObjectCollection("entryentity").addNew();
        range.set("start", "0");
        range.set("end", "+∞");
        range.set("index_fasindex", cost);
        SaveServiceHelper.save(new DynamicObject[]{item});
        long period = QueryServiceHelper.queryOne("iba_analysisperiod", "id", new QFilter("name", "=", "上月").toArray()).getLong("id");

        Map<Long, List<Object>> orgs = new HashMap<>();
        // The org dimension's value (11) lists the orgs checked for each index. REV, with no
        // creating org, is checked in both orgs, and 302 only in org 100.
        for (RiskCalculateDTO dto : RiskCheckHelper.buildCalculateDTOs(new Object[]{item.getPkValue()}, new Object[]{100L, 101L}, null, period, null)) {
            orgs.put(dto.getFasIndexPk(), List.of(dto.getParams().get(11L)));
        }
        assertEquals(Map.of(301L, List.of(100L, 101L), 302L, List.of(100L)), orgs);
    }

    @Test
    void overdueTaskFlipsPastPlansAndEventStatusChangesKeepTheirHistory() {
        FasTestData.load(false);
        Date now = new Date();
        // One plan is five days past and one is dated now, so only the first counts as overdue.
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

        // The event starts at status "0" and moves to PROCESSIND and then CLOSE. Each change adds
        // a history row in order with its status and remark, ending at status "3".
        long event = RiskTestData.save("iba_riskevent", "billno", "E1", "status", "0");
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
        // A square bracket includes its bound and a round one excludes it; 199.99 is outside and
        // 300 is outside the open end. The fullwidth comma is accepted as a separator.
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
        // Analysis period "4" yields last quarter's filter with ymonth 0, and offset "1" yields
        // last month's accounting period. For example, month 8 gives quarter (8 - 1) / 3 + 1 = 3.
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
