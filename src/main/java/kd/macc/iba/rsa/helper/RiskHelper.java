/*
 * Loads risk bills ("iba_risk") and their "calentryentity" entries to keep derived fields current
 * and to report unfinished analysis. The two overdue methods apply the same rule to one bill or to
 * every audited bill, flipping entry flags from not overdue to overdue and saving only the bills
 * that changed. Event statistics join risks to their "iba_riskevent" rows, count the events per
 * risk and write the count back. The completion check reports audited risks that still have an
 * entry whose schedule is not 100.
 */
package kd.macc.iba.rsa.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.rsa.utils.DateUtil;

public class RiskHelper {
    /**
     * Passed as the algo key to every DataSet query in this class.
     */
    private static final String ALGO_KEY = RiskHelper.class.getName();

    private static Log logger = LogFactory.getLog(RiskHelper.class);

    private RiskHelper() {
    }

    /**
     * 单个风险分析记录，更新是否逾期状态
     */
    public static void updateOverDue(Long pkId) {
        DynamicObject riskDy = BusinessDataServiceHelper.loadSingle(pkId, "iba_risk");
        if (riskDy == null) {
            return;
        }

        // 是否更新标志
        boolean updateFlag = false;

        // Read once so that every entry is compared against the same day.
        Date curDate = DateUtil.getCurrentDate();

        DynamicObjectCollection anaEntryDyCol = riskDy.getDynamicObjectCollection("calentryentity");
        for (DynamicObject entryDy : anaEntryDyCol) {
            Date planDate = entryDy.getDate("c_plandate");
            String isOverDue = entryDy.getString("c_isoverdue");

            // 1 - 逾期；0 - 没有逾期
            if (planDate != null && !StringUtils.equals("1", isOverDue)) {
                // The gap must exceed one day, so a difference of exactly 1 leaves the entry
                // unflagged.
                if (DateUtil.getDiffDays(planDate, curDate) > 1) {
                    entryDy.set("c_isoverdue", "1");
                    updateFlag = true;
                }
            }
        }

        // Saving only when an entry changed avoids writing bills that are already up to date.
        if (updateFlag) {
            SaveServiceHelper.update(riskDy);
        }
    }

    /**
     * 批量处理，更新是否逾期状态
     */
    public static void batchUpdateOverDue() {
        Date curDate = DateUtil.getCurrentDate();

        // Only audited bills (status "C") are scanned.
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        // Selects bills that have at least one entry still flagged "0". The loop below still
        // checks every loaded entry, so entries with any value other than "1" can also be flagged.
        QFilter overDueFilter = new QFilter("calentryentity.c_isoverdue", "=", "0");

        // Only the fields the loop reads are loaded, and the loaded objects are the ones written
        // back.
        DynamicObject[] riskDys = BusinessDataServiceHelper.load("iba_risk",
            "id,calentryentity.c_isoverdue,calentryentity.c_plandate",
            new QFilter[] {statusFilter, overDueFilter}, null, -1);

        if (riskDys == null || riskDys.length == 0) {
            return;
        }

        List<DynamicObject> updateDyList = new ArrayList<>(riskDys.length);
        for (DynamicObject riskDy : riskDys) {
            // 是否更新标志
            boolean updateFlag = false;

            DynamicObjectCollection anaEntryDyCol = riskDy.getDynamicObjectCollection("calentryentity");
            for (DynamicObject entryDy : anaEntryDyCol) {
                Date planDate = entryDy.getDate("c_plandate");
                String isOverDue = entryDy.getString("c_isoverdue");

                // 1 - 逾期；0 - 没有逾期
                if (planDate != null && !StringUtils.equals("1", isOverDue)) {
                    if (DateUtil.getDiffDays(planDate, curDate) > 1) {
                        entryDy.set("c_isoverdue", "1");
                        updateFlag = true;
                    }
                }
            }

            if (updateFlag) {
                updateDyList.add(riskDy);
            }
        }

        if (!updateDyList.isEmpty()) {
            // All changed bills go out in a single batch update rather than one save per bill.
            SaveServiceHelper.update(updateDyList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 统计每个风险的风险事件数量，并更新到风险记录上
     *
     * @param riskIdList 风险主键列表
     */
    public static void batchUpdateStatistics(List<Long> riskIdList) {
        try (DataSet riskDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "iba_risk", "id",
            new QFilter[] {new QFilter("id", "in", riskIdList)}, null, 100000)) {

            try (DataSet eventDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "iba_riskevent",
                "id eventid,risk riskid", new QFilter[] {new QFilter("risk", "in", riskIdList)}, null)) {
                // The copy lets riskDataSet feed both this count and the final join. Events are
                // left-joined to their risk and grouped by riskid, and count gives the number of
                // event rows per risk, for example 3 for a risk with three events.
                try (DataSet eventStatisticsDataSet = riskDataSet.copy().select("id")
                    .leftJoin(eventDataSet).on("id", "riskid")
                    .select(new String[] {"riskid", "eventid"}).finish().groupBy(new String[] {"riskid"})
                    .count("riskeventnum").finish().select(new String[] {"riskid", "riskeventnum"})) {
                    // Joining from the risk side keeps every requested risk. A risk with no events
                    // finds no riskid match, so its riskeventnum comes out null.
                    try (DataSet resultDataSet = riskDataSet.leftJoin(eventStatisticsDataSet).on("id", "riskid")
                        .select(new String[] {"id", "riskeventnum"}).finish()) {
                        final DynamicObjectCollection resultDyCol = ORM.create().toPlainDynamicObjectCollection(resultDataSet);
                        if (resultDyCol.isEmpty()) {
                            return;
                        }

                        // Collectors.toMap throws on duplicate keys. This relies on the join
                        // yielding one row per risk id.
                        Map<Long, DynamicObject> resultMap = resultDyCol.stream().collect(Collectors.toMap(dy -> {
                            return dy.getLong("id");
                        }, dy -> {
                            return dy;
                        }));

                        QFilter idFilter = new QFilter("id", "in", resultMap.keySet());

                        // Reloads the bills as updatable objects. lossamount and riskworknum are
                        // loaded but left unchanged.
                        DynamicObject[] riskDys =
                            BusinessDataServiceHelper.load("iba_risk", "id,lossamount,riskeventnum,riskworknum",
                                new QFilter[] {idFilter});

                        List<DynamicObject> updateDyList = new ArrayList<>(riskDys.length);
                        for (DynamicObject riskDy : riskDys) {
                            long id = riskDy.getLong("id");

                            DynamicObject resultDy = resultMap.get(id);
                            // Bills with no row in the joined result are skipped and not saved.
                            if (resultDy == null) {
                                continue;
                            }

                            long riskEventNum = resultDy.getLong("riskeventnum");
                            riskDy.set("riskeventnum", riskEventNum);
                            updateDyList.add(riskDy);
                        }

                        if (!updateDyList.isEmpty()) {
                            SaveServiceHelper.update(updateDyList.toArray(new DynamicObject[0]));
                        }
                    }
                }
            }
        }

    }

    /**
     * 检查风险分析是否全部完成
     *
     * @param riskIdList 风险主键列表
     * @return 未完成的风险列表
     */
    public static List<Map<String, String>> checkFinishCal(List<Long> riskIdList) {
        // A null or empty list returns an empty result without querying.
        if (riskIdList == null || riskIdList.isEmpty()) {
            return new ArrayList<>();
        }

        QFilter idFilter = new QFilter("id", "in", riskIdList);
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");

        // Selecting entry fields yields one row per entry, so one risk can appear on several rows.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "iba_risk",
            "id,billno,calentryentity.id,calentryentity.c_schedule", new QFilter[] {idFilter, billStatusFilter},
            null)) {

            // Keeps entries whose schedule is missing or not 100. Grouping by id and billno then
            // collapses them, so each unfinished risk is reported once.
            try (DataSet resultDataSet = dataSet
                .filter("calentryentity.c_schedule == null or calentryentity.c_schedule != 100")
                .groupBy(new String[] {"id", "billno"}).finish()) {
                List<Map<String, String>> resultList = new ArrayList<>();
                for (Row row : resultDataSet) {
                    Map<String, String> resultMap = new HashMap<>(4);
                    // The id is returned as a string together with the bill number.
                    resultMap.put("id", row.getString("id"));
                    resultMap.put("billno", row.getString("billno"));
                    resultList.add(resultMap);
                }

                return resultList;
            }
        }
    }

}
