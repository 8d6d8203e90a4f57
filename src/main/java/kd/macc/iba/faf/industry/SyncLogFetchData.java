/*
 * Drives one sync run from a SyncLog: for every industry that has companies and for every date, it
 * builds fetch tasks through IndustryFetchData and then hands them to a GenericBatchProcessor. The
 * plugin name picks one of two parallel paths, indicator data or report data. That choice fixes
 * the task type, the table checked for existing rows, the target entity and the processor and
 * handler pair. queryByFilter supplies the period_company keys already stored, and executeBatch
 * passes them on with a fresh sync log object.
 */
package kd.macc.iba.faf.industry;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.industry.entity.DaasIndTask;
import kd.macc.iba.faf.industry.entity.DaasReportTask;
import kd.macc.iba.faf.industry.entity.SyncLog;
import kd.macc.iba.faf.industry.service.DaasAdapter;

/**
 * 标准数据获取主调度类
 */
public class SyncLogFetchData {

    /**
     * Reads dates, periodIds, industryMap, companyMap and pluginName from syncLog, so all of them
     * must be set; depending on the plugin name only one of tasks or taskReports gets filled.
     */
    public static void fetchData(SyncLog syncLog) {
        List<DaasIndTask> tasks = new ArrayList<>();
        List<DaasReportTask> taskReports = new ArrayList<>();
        Map<String, DynamicObject> industryMap = syncLog.getIndustryMap();
        List<Date> dates = syncLog.getDates();
        Map<String, Set<Long>> companyMap = syncLog.getCompanyMap();
        // 批量查询已有数据（按 期间 + 公司 唯一）
        Set<String> keySet = new HashSet<>(0);
        List<Long> periodIds = new ArrayList<>(syncLog.getPeriodIds());
        for (DynamicObject industry : industryMap.values()) {
            String number = industry.getString("number");
            if (!companyMap.containsKey(number)) {
                continue;
            }
            for (Date date : dates) {
                List<Long> companyIds = new ArrayList<>(companyMap.get(number));
                String pluginName = syncLog.getPluginName();
                // Only an exact match of this plugin name takes the indicator path; any other
                // name, null included, takes the report path, and the check after the loop must
                // agree with this one.
                if("上市公司财务指标同步".equals(pluginName)){
                    keySet.addAll(queryByFilter(periodIds, companyIds, "t_iba_ind_sync_data_index"));
                    List<Long> collect = new ArrayList<>(companyIds);//任务的公司
                    tasks.addAll(IndustryFetchData.fetchIndData(date, collect, industry, industry.getString("number"), industry.getString("name"), syncLog.getPluginName()));
                }else{
                    keySet.addAll(queryByFilter(periodIds, companyIds, "t_iba_ind_report_data"));
                    List<Long> collect = new ArrayList<>(companyIds);//任务的公司
                    taskReports.addAll(IndustryFetchData.fetchReportData(date, collect, industry, industry.getString("number"), industry.getString("name"), pluginName));
                }
            }
        }


        // One log object serves the whole batch; executeBatch gets it with the key set and the
        // target entity, matching the arguments of ResultHandler.handleResult.
        DynamicObject logBill = BusinessDataServiceHelper.newDynamicObject("iba_sync_log");
        if("上市公司财务指标同步".equals(syncLog.getPluginName())){
            DynamicObject synData = BusinessDataServiceHelper.newDynamicObject("iba_ind_sync_data");
            GenericBatchProcessor<DaasIndTask, JSONObject> processor = new GenericBatchProcessor.Builder<DaasIndTask,JSONObject>()
                    .taskProcessor(new DaasAdapter.DaasProcessor())
                    .resultHandler(new DaasAdapter.DaasResultHandler())
                    .maxRetries(3)
                    .build();
            processor.executeBatch(tasks, keySet, synData, logBill);
        }else {
            DynamicObject synData = BusinessDataServiceHelper.newDynamicObject("iba_ind_report_data");
            GenericBatchProcessor<DaasReportTask, JSONObject> processor = new GenericBatchProcessor.Builder<DaasReportTask,JSONObject>()
                    .taskProcessor(new DaasAdapter.ReportProcessor())
                    .resultHandler(new DaasAdapter.ReportResultHandler())
                    .maxRetries(3)
                    .build();
            processor.executeBatch(taskReports, keySet, synData,logBill);

        }
    }

    /**
     * 查询已有数据
     * @return Set<String>  fperiod_flisted_company
     */
    public static  Set<String> queryByFilter(List<Long> periodIds, List<Long> companyIds, String tableName) {
        // Turns the list's toString form into an SQL IN body, so [101, 102] becomes "101, 102" and
        // an empty list becomes an empty string.
        String periodIdsStr = periodIds.toString().replace("[","").replace("]","");
        String companyIdsStr = companyIds.toString().replace("[","").replace("]","");
        // An empty company list is rejected with a KDBizException before any query runs.
        if(companyIdsStr.isEmpty()){
            throw new KDBizException("标识查询公司为空，请联系管理员。");
        }
        String sql = String.format(
                "SELECT fperiod, flisted_company FROM %s WHERE fperiod IN (%s) AND flisted_company IN (%s) GROUP BY fperiod, flisted_company",
                tableName,
                periodIdsStr,
                companyIdsStr
        );
        // Runs on the fias route and folds each row into a key such as "101_7" for fperiod 101 and
        // flisted_company 7; GROUP BY returns each pair once.
        return DB.query(DBRoute.of("fias"), sql, rs -> {
            // 计算初始容量（避免扩容开销）
            // 公式：容量 = (元素数量 / 负载因子) + 1
            int initialCapacity = (int) (periodIds.size() * companyIds.size() / 0.75) + 1;
            Set<String> keys = new HashSet<>(initialCapacity);
            while (rs.next()) {
                keys.add(rs.getLong("fperiod") + "_" + rs.getLong("flisted_company"));
            }
            return keys;
        });
    }

}
