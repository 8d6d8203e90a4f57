/*
 * Rebuilds the iba_company_report records from industry data. run deletes all existing records,
 * queries each configured path, and turns each returned entry into a new record. It then
 * classifies each record by its path text, drops duplicates and saves the rest in batches of 50.
 * configureReport picks the Hong Kong or A-share branch to set the type ids, then adds the shared
 * enable and status values.
 */
package kd.macc.iba.faf.industry;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CompanyReportRunnable implements Runnable {
    private static final int BATCH_SIZE = 50;

    private static final long HK_COMPANY_TYPE = 2246534590594404352L;
    private static final long A_COMPANY_TYPE = 2246534978450083840L;
    private final List<String> daasConstants;
    public CompanyReportRunnable(List<String> daasConstants) {
        this.daasConstants = daasConstants;
    }


    @Override
    public void run() {
        // The unfiltered query only checks whether any record exists; if one does, the unfiltered
        // delete removes all records before the new ones are built.
        DynamicObject queryOne = QueryServiceHelper.queryOne("iba_company_report", "id", null);
        if(null != queryOne){
            DeleteServiceHelper.delete("iba_company_report",null);
        }

        List<DynamicObject> saveBill = new ArrayList<>();
        for (String indPath : daasConstants) {
            // 按路径查询行业数据
            JSONObject result = IndustryUtil.pathByIndQuery(indPath);
            JSONArray inds = result.getJSONArray("inds");
            // A result with no inds array, or an empty one, adds nothing for that path.
            if (null != inds && !inds.isEmpty()) {
                for (int i = 0; i < inds.size(); i++) {
                    DynamicObject reportBill = BusinessDataServiceHelper
                            .newDynamicObject("iba_company_report");
                    JSONObject ind = inds.getJSONObject(i);
                    reportBill.set("number", ind.getString("ind_en"));
                    reportBill.set("name", ind.getString("ind_cn"));
                    // ind_en fills number and ind_cn fills name; number together with the type ids
                    // set during configuration forms the duplicate key.
                    saveBill.add(configureReport(reportBill, indPath));
                }
            }
        }

        // 去重处理 (基于编码+类型数据的联合去重)
        saveBill = removeDuplicates(saveBill);
        //开始分批入库
        for (int i = 0; i < saveBill.size(); i += BATCH_SIZE) {
            // Example: 120 records are saved as slices 0-50, 50-100 and 100-120; each subList view
            // is copied into an array for the save call.
            int endIndex = Math.min(i + BATCH_SIZE, saveBill.size());
            List<DynamicObject> batch = saveBill.subList(i, endIndex);
            SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
        }
    }



    private static DynamicObject configureReport(DynamicObject report, String indPath) {
        // Paths containing the Hong Kong financial statement text go to the Hong Kong branch;
        // every other path is treated as A-share, even one that matches no statement type.
        if (indPath.contains(getHkStockKey())) {
            configureHKReport(report, indPath);
        } else {
            configureAReport(report, indPath);
        }
        report.set("enable", "1");
        report.set("status", "C");
        return report;
    }

    private static void configureHKReport(DynamicObject report, String indPath) {
        report.set("company_type_id", HK_COMPANY_TYPE);

        // The income, cash flow and balance sheet texts are checked in that order and the first
        // match wins. Single-quarter paths get granularity Q and others get Y, while the balance
        // sheet always gets Y.
        if (indPath.contains("港股利润表")) {
            report.set("report_type_id", 2246536235952754688L);
            if (indPath.contains(getSingleOuarterKey())) {
                report.set("granularity_type_api", "Q");
                report.set("granularity_type_id", 2246536713155744768L);
            } else {
                report.set("granularity_type_api", "Y");
                report.set("granularity_type_id", 2246536985130946560L);
            }
        } else if (indPath.contains("港股现金流量表")) {
            report.set("report_type_id", 2253770778648724480L);
            if (indPath.contains(getSingleOuarterKey())) {
                report.set("granularity_type_api", "Q");
                report.set("granularity_type_id", 2253771487645484032L);
            } else {
                report.set("granularity_type_api", "Y");
                report.set("granularity_type_id", 2253771600447095808L);
            }
        } else if (indPath.contains("港股资产负债表")) {
            report.set("report_type_id", 2253770513132504064L);
            report.set("granularity_type_id", 2253771940219397120L);
            report.set("granularity_type_api", "Y");
        }

        // group_id copies granularity_type_id as a string; if the path matched no statement type,
        // neither id was set by this method.
        report.set("group_id", report.getString("granularity_type_id"));
    }

    private static void configureAReport(DynamicObject report, String indPath) {
        report.set("company_type_id", A_COMPANY_TYPE);

        // These checks use the plain statement names without the market prefix. Income is tested
        // first, so a path naming both income and cash flow is classed as income.
        if (indPath.contains("利润表")) {
            report.set("report_type_id", 2253768335600985088L);
            if (indPath.contains(getSingleOuarterKey())) {
                report.set("granularity_type_api", "Q");
                report.set("granularity_type_id", 2253772229047559168L);
            } else {
                report.set("granularity_type_api", "Y");
                report.set("granularity_type_id", 2253772330398721024L);
            }
        } else if (indPath.contains("现金流量表")) {
            report.set("report_type_id", 2253771181335462912L);
            if (indPath.contains(getSingleOuarterKey())) {
                report.set("granularity_type_api", "Q");
                report.set("granularity_type_id", 2253772463970403328L);
            } else {
                report.set("granularity_type_api", "Y");
                report.set("granularity_type_id", 2253772571260699648L);
            }
        } else if (indPath.contains("资产负债表")) {
            report.set("report_type_id", 2253770994412233728L);
            report.set("granularity_type_id", 2253772818934473728L);
            report.set("granularity_type_api", "Y");
        }

        report.set("group_id", report.getString("granularity_type_id"));
    }

    private List<DynamicObject> removeDuplicates(List<DynamicObject> saveBill) {
        //按负载因子计算初始容量
        int initialCapacity = (int) (saveBill.size() / 0.75f) + 1;
        Set<String> compositeKeys = new HashSet<>(initialCapacity);
        List<DynamicObject> uniqueList = new ArrayList<>(8);

        for (DynamicObject bill : saveBill) {
            String compositeKey = bill.getString("number") + "|" +
                    bill.getLong("company_type_id") + "|" +
                    bill.getLong("report_type_id") + "|" +
                    bill.getLong("granularity_type_id");

            // add returns false for a key already seen, so only the first record with a given
            // number, company, report and granularity id is kept, in the original order.
            if (compositeKeys.add(compositeKey)) {
                uniqueList.add(bill);
            }
        }
        return uniqueList;
    }

    // 领域特定方法
    private static String getHkStockKey() {
        return "港股财务报表";
    }

    private static String getSingleOuarterKey() {
        return "单季度";
    }

}
