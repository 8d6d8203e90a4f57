/*
 * Adapts a market-data service's index and financial-report responses into saved DynamicObject
 * rows and per-company sync logs. The two processors run inside pool threads, install a request
 * context, query IndustryUtil and return raw JSONObject results. The matching result handlers then
 * flatten those results into cloned rows, save or update them in batches of 500 through batchSave,
 * count failed rows per company-and-period key, and write one log per key through the shared
 * DassLogHandler. Row values pass through convertToSafeDecimal, which caps and rounds them to four
 * decimals.
 */
package kd.macc.iba.faf.industry.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.enums.SyncDataLogStatusEnum;
import kd.macc.iba.faf.enums.SyncIndexMappingEnum;
import kd.macc.iba.faf.industry.IndustryFetchData;
import kd.macc.iba.faf.industry.IndustryUtil;
import kd.macc.iba.faf.industry.entity.DaasIndTask;
import kd.macc.iba.faf.industry.entity.DaasReportTask;
import kd.macc.iba.faf.util.DateUtil;

/**
 * daas适配器
 */
public class DaasAdapter {
    private static final Log log = LogFactory.getLog(DaasAdapter.class);
    /**
     * One shared log writer is used by both result handlers and by their handleError methods, so
     * every log bill goes through DassLogHandler.saveSyncLog.
     */
    private static final SyncLogService syncLogService = new DassLogHandler();
    private static final double REQUEST_INTERVAL = 0.6;
    // 同步任务处理器
    public static class DaasProcessor implements TaskProcessorService<DaasIndTask, JSONObject> {

        /**
         * 处理DaasIndTask，构造JSONObject并返回处理结果
         * @param task DaasIndTask任务对象
         * @return 构造好的JSONObject
         */
        @Override
        public JSONObject processTask(DaasIndTask task) throws Exception {
            // Any failure in the query or the enrichment, including a missing end_flag that fails
            // when unboxed, lands in the catch below.
            try {
                // 获取查询结果
                JSONObject result = IndustryUtil.indexQuery(task.getStockCode(), task.getGranularity(), task.getFdreport(),
                        task.getPageIndex(), task.getLimit());
                // The context is created for the pool thread that runs this task, so code later on
                // this thread that relies on RequestContext has one.
                RequestContext requestContext = RequestContextCreator.createForThreadPool();
                RequestContext.set(requestContext);
                // 检查结果是否有效
                if (result.getBoolean("end_flag")) {
                    // 获取数据列表
                    List<JSONObject> dataList = result.getJSONArray("data").stream()
                            .map(v -> (JSONObject) v).collect(Collectors.toList());
                    // 遍历数据列表
                    for (JSONObject data : dataList) {
                        // 填充公司名称、状态、运行页面、开始时间和结束时间
                        data.putIfAbsent("companyName", Optional.ofNullable(task.getCompanyName()).orElse(""));
                        // Each row starts as a success; DaasResultHandler later flips its log
                        // entry to failure only if saving its rows fails.
                        data.putIfAbsent("status", SyncDataLogStatusEnum.SUCCESS.getValue());
                        data.putIfAbsent("runPage", Optional.ofNullable(task.getRunPage()).orElse(""));
                        // putIfAbsent keeps any field the service already returned and only adds
                        // the task's values where the row lacks them.
                        data.putIfAbsent("endTime", new Date());
                        data.putIfAbsent("startTime", Optional.ofNullable(task.getStartTime()).orElse(new Date()));
                        // An empty DynamicObject stands in for a missing period, company or
                        // industry, so the handler's casts to DynamicObject do not meet null
                        // values.
                        data.putIfAbsent("period", Optional.ofNullable(task.getCurrentPeriod()).orElse(new DynamicObject()));
                        data.putIfAbsent("industryNum", Optional.ofNullable(task.getIndustryNum()).orElse(""));
                        data.putIfAbsent("industryName", Optional.ofNullable(task.getIndustryName()).orElse(""));
                        data.putIfAbsent("industry", Optional.ofNullable(task.getIndustry()).orElse(new DynamicObject()));
                        data.putIfAbsent("company", Optional.ofNullable(task.getCompany()).orElse(new DynamicObject()));
                    }
                }
                Thread.sleep(0);
                // 返回查询结果
                return result;
            } catch (Exception e) {
                // 如果执行失败，记录错误日志并抛出异常
                log.error("任务执行失败：" + e.getMessage(), e);
                // The original exception is only logged; callers receive a RuntimeException
                // wrapping a new InterruptedException with a fixed message.
                throw new RuntimeException(new InterruptedException("任务执行失败。"));
            }
        }
    }

    // 报表同步任务处理器
    public static class ReportProcessor implements TaskProcessorService<DaasReportTask, JSONObject>{

        /**
         * 处理DaasReportTask，构造JSONObject并返回处理结果
         * @param task DaasReportTask任务对象
         * @return 构造好的JSONObject
         */
        @Override
        public JSONObject processTask(DaasReportTask task) throws Exception {
            // Builds one JSONObject holding the balance-sheet, profit and cash-flow results for a
            // single task; any failure is logged and rethrown wrapped.
            try {
                JSONObject result = new JSONObject();
                // The context is set before any query here, unlike DaasProcessor, which sets it
                // after its query.
                RequestContext requestContext = RequestContextCreator.createForThreadPool();
                RequestContext.set(requestContext);
                // 获取报表披露查询结果
                JSONObject reportDisQuery = IndustryUtil.getReportDisQuery(task.getStockCode(), task.getFdreport(),
                        task.getPageIndex(), task.getLimit());
                // 如果结果无效，记录错误并抛出异常
                if (!reportDisQuery.getBoolean("end_flag")) {
                    // Assumes task.getCompany() is non-null; a null company fails here and is
                    // reported through the catch below.
                    log.error("公司："+(String) Optional.ofNullable(task.getCompany().getString("name")).orElse("")+"没有查询到报表披露信息。");
                    throw new RuntimeException("没有查询到报表披露信息。");
                }
                // Only the first disclosure row is used, to read the statement format that the
                // three statement queries below need.
                List<JSONObject> reportDisList = reportDisQuery.getJSONArray("data").stream()
                        .map(JSONObject.class::cast)
                        .collect(Collectors.toList());
                // 获取报表格式
                String formatStock = reportDisList.stream()
                        .map(v -> v.getString("ths_statement_format_stock"))
                        .findFirst()
                        .orElse("");
                // 获取颗粒度
                String granularity = (String) Optional.ofNullable(task.getGranularity()).orElse("Y");
                // 获取利润表查询结果
                JSONObject plQueryResult =
                        IndustryUtil.plQuery(task.getStockCode(),
                                task.getFdreport(), task.getPageIndex(), task.getLimit(), granularity, formatStock);
                // The profit query result and the task go to IndustryFetchData.setReportData
                // before the cash-flow and balance-sheet queries run.
                IndustryFetchData.setReportData(plQueryResult,task);
                // 获取现金流表查询结果
                List<JSONObject> cfQueryResult =
                        IndustryUtil.cfQuery(task.getStockCode(),
                                task.getFdreport(), task.getPageIndex(), task.getLimit(), granularity, formatStock,task);
                // 获取资产负债表查询结果
                List<JSONObject> bsQueryResult;
                // The returned list must be mutable, because the profit result and the cash-flow
                // results are appended to it.
                bsQueryResult = IndustryUtil.bsQuery(task.getStockCode(),
                        task.getFdreport(), task.getPageIndex(), task.getLimit(),formatStock,task);
                // The final order is the balance-sheet results first, then the one profit result,
                // then the cash-flow results.
                bsQueryResult.add(plQueryResult);
                bsQueryResult.addAll(cfQueryResult);
                // Post-increment makes the first key "-1": for three results the keys are "-1",
                // "0" and "1". ReportResultHandler reads every key, so the numbers only have to be
                // distinct.
                int index = -1;
                // 将查询结果加入结果集
                for(JSONObject jsonObject:bsQueryResult){
                    result.put(String.valueOf(index++),jsonObject);
                }
                Thread.sleep(0);
                return result;
            } catch (Exception e) {
                // 捕获异常并打印错误信息
                log.error("报表任务执行失败："+e.getMessage(),e);
                // The cause is kept so that the task runner's error path can see what failed.
                throw new RuntimeException("报表任务执行失败：",e);
            }
        }
    }

    /**
     * daas(同花顺)指标结果处理器
     */
    public static class DaasResultHandler implements ResultHandler<DaasIndTask, JSONObject> {

        /**
         * Turns the index query results into one cloned synData row per known metric. It then
         * inserts or updates those rows in batches and saves one sync log per stock code and
         * period, marked failed when any of its rows could not be saved.
         */
        @Override
        public void handleResult(List<JSONObject> result,Set<String> keySet, DynamicObject synData,
                                 DynamicObject logBill) throws InterruptedException {
            // The list and maps stay local to this call; rows and their log keys are added
            // together, so every saved row can be traced back to its log entry.
            List<DynamicObject> synDates = Collections.synchronizedList(new ArrayList<>(16));
            CloneUtils cloneUtils = new CloneUtils(false,true);
            // 初始化公司+期间日志映射表（双维度聚合）
            Map<String, JSONObject> companyPeriodLogMap = new HashMap<>(0);
            // 初始化动态对象-日志键映射表（用于失败追踪）
            Map<DynamicObject, String> dynToLogKeyMap = new HashMap<>(0);
            // Each element is a query result from DaasProcessor whose data rows already carry the
            // period, company and industry objects.
            for (JSONObject jsonObject : result) {
                List<JSONObject> dataList = jsonObject.getJSONArray("data") // 遍历result的data数据
                        .stream()
                        .map(JSONObject.class::cast)
                        .collect(Collectors.toList());
                for (JSONObject data : dataList) { // 遍历data数据
                    // 生成公司-期间唯一键（股票代码_期间ID）
                    String companyKey = data.getString("stock_code");
                    DynamicObject period = (DynamicObject) data.get("period");
                    // The period must be a DynamicObject with a Long primary key; the empty
                    // placeholder DynamicObject set by DaasProcessor would not satisfy this.
                    Long periodId = (Long) period.getPkValue(); // 获取期间ID
                    // The key combines stock code and period id, e.g. stock "S1" and period 7 give
                    // "S1_7", so rows of one company and period share one log entry.
                    String logKey = companyKey + "_" + periodId; // 生成唯一键

                    // 聚合日志条目（同一公司+期间仅创建一次）
                    companyPeriodLogMap.computeIfAbsent(logKey, k -> {
                        JSONObject logEntry = new JSONObject();
                        // 基础信息填充（来自首条数据）
                        logEntry.put("companyName",data.getString("companyName"));
                        logEntry.put("stock_code",data.getString("stock_code"));
                        logEntry.put("status", Integer.valueOf(SyncDataLogStatusEnum.SUCCESS.getValue()));    //默认状态：成功
                        logEntry.put("startTime",data.getDate("startTime"));
                        logEntry.put("endTime",new Date());
                        logEntry.put("runPage",data.getString("runPage"));
                        logEntry.put("period",data.get("period"));
                        logEntry.put("industryNum",data.getString("industryNum"));
                        logEntry.put("industryName",data.getString("industryName"));
                        logEntry.put("errorMsg","");
                        return logEntry;
                    });

                    // 提取当前数据行中的所有指标键（如: metric01, metric02）
                    Set<String> metricKeys = data.keySet().stream()
                            .filter(key -> key.startsWith("metric"))
                            .collect(Collectors.toSet());
                    // synData is one shared template that is overwritten for every row; each
                    // metric row is cloned from it after these sets, so it holds this row's
                    // values.
                    synData.set("industry_class","sw");
                    synData.set("sw_industry",(DynamicObject) data.get("industry"));
                    synData.set("listed_company",(DynamicObject) data.get("company"));
                    // A report date that cannot be parsed is logged and replaced by the current
                    // time, so one bad date does not stop the whole result.
                    try {
                        Date reportDate = DateUtil.stringParseDate(data.getString("fdreport"));
                        synData.set("report_date", reportDate);
                    } catch (Exception e) {
                        log.error("日期解析失败: " + data.getString("fdreport"), e);
                        synData.set("report_date",new Date());
                    }
                    synData.set("period", (DynamicObject) data.get("period"));
                    synData.set("granularity",data.getString("granularity"));
                    synData.set("enable","1");
                    synData.set("status","A");
                    // Each metric key becomes its own row; e.g. a row with metric01 and metric02
                    // yields two clones that differ only in index fields.
                    metricKeys.forEach(metricKey -> {
                        DynamicObject cloneDy = (DynamicObject) cloneUtils.clone(synData);
                        cloneDy.set("index_number",metricKey);
                        String index_name = (String)Optional.ofNullable(
                                SyncIndexMappingEnum.getNameByIndicator(metricKey)).orElse("");
                        // Metrics without a name from SyncIndexMappingEnum are dropped, so they
                        // are neither saved nor linked to a log key.
                        if(index_name.isEmpty()){
                            return;
                        }
                        cloneDy.set("index_name",index_name);
                        Object value = data.get(metricKey);
                        // Numeric values are capped and rounded to four decimals; non-numbers,
                        // including null, are stored as they arrive.
                        if (value instanceof Number) {
                            try {
                                BigDecimal decimalValue = convertToSafeDecimal(value);
                                cloneDy.set("index_value", decimalValue);
                            } catch (Exception e) {
                                log.error("指标值转换失败: " + metricKey + " = " + value, e);
                                cloneDy.set("index_value",BigDecimal.ZERO);
                            }
                        }else{
                            cloneDy.set("index_value",value);
                        }
                        synDates.add(cloneDy);
                        // The clone itself is the map key, so batchSave's failed set must hold
                        // these same objects for the lookup below to find them.
                        dynToLogKeyMap.put(cloneDy, logKey); // 建立关联关系
                    });
                }
            }
            int batchSize = 500; // 每批最大记录数
            Set<DynamicObject> failedDynObjects = Collections.synchronizedSet(new HashSet<>());
            // An empty keySet means no existing records are known, so every row is inserted.
            if(keySet.isEmpty()){
                batchSave(synDates, batchSize,false, failedDynObjects); // 分批次新增
            }else {
                // 根据 keySet 将 synDates 分为需要更新和需要保存的两部分
                Map<Boolean, List<DynamicObject>> partitioned = synDates.stream()
                        .collect(Collectors.partitioningBy(obj -> {
                            Long periodId = (Long) obj.getDynamicObject("period").getPkValue();
                            Long companyId = (Long) obj.getDynamicObject("listed_company").getPkValue();
                            // The key is period id first, then company id, e.g. period 7 and
                            // company 42 give "7_42"; keySet entries must use that same order to
                            // match.
                            String key = periodId + "_" + companyId;
                            return keySet.contains(key);
                        }));
                List<DynamicObject> toUpdate = partitioned.get(true); // 需要更新的数据
                List<DynamicObject> toSave = partitioned.get(false); // 需要保存的数据
                // partitioningBy always returns both the true and the false lists, so both gets
                // yield non-null lists, possibly empty.
                if(!toUpdate.isEmpty()){
                    batchSave(toUpdate, batchSize,true, failedDynObjects); // 分批次更新
                    if(!toSave.isEmpty()){
                        batchSave(toSave, batchSize,false, failedDynObjects); // 分批次新增
                    }
                }else{
                    batchSave(toSave, batchSize,false, failedDynObjects); // 分批次新增
                }
            }
            // Every log key starts at zero, so the get calls below never return null for a key
            // from companyPeriodLogMap.
            Map<String, AtomicInteger> logKeyFailureCount = new HashMap<>();
            companyPeriodLogMap.keySet().forEach(key ->
                    logKeyFailureCount.put(key, new AtomicInteger(0))
            );
            // 步骤3: 根据失败记录累加计数器
            failedDynObjects.forEach(failedObj -> {
                // A row with no recorded log key is skipped rather than counted.
                String logKey = dynToLogKeyMap.get(failedObj);
                if (logKey != null) {
                    logKeyFailureCount.get(logKey).incrementAndGet();
                }
            });
            // 步骤4: 更新日志状态（无失败记录则状态不变）
            companyPeriodLogMap.forEach((logKey, logEntry) -> {
                int failures = logKeyFailureCount.get(logKey).get();
                if (failures > 0) {
                    logEntry.put("status", Integer.valueOf(SyncDataLogStatusEnum.FAIL.getValue()));
                    // The count is prefixed to any existing message, e.g. three failed rows give
                    // "3index is save fail; ".
                    String errorMsg = failures + "index is save fail; " + logEntry.getString("errorMsg");
                    logEntry.put("errorMsg",errorMsg);
                }
            });

            // 保存公司维度的同步日志
            for (JSONObject companyLog : companyPeriodLogMap.values()) {
                // The entries carry no "data" key, so each one is saved as a single log record.
                syncLogService.saveSyncLog(companyLog, logBill);
                log.info("保存公司日志: {} [期间ID:{}] [状态:{}]",
                        companyLog.getString("companyName"),
                        companyLog.getLong("periodId"),
                        companyLog.getString("status"));
            }
            Thread.sleep(0);
        }

        /**
         * Records one failure log for a task whose processing threw; the entry has no "data" key,
         * so it is saved as one record.
         */
        @Override
        public void handleError(DaasIndTask task, DynamicObject logBill) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("stock_code", task.getStockCode());
            jsonObject.put("status", Integer.valueOf(SyncDataLogStatusEnum.FAIL.getValue()));
            jsonObject.put("startTime", task.getStartTime());
            jsonObject.put("endTime", new Date());
            jsonObject.put("companyName", task.getCompanyName());
            jsonObject.put("runPage", task.getRunPage());
            jsonObject.put("period",task.getCurrentPeriod());
            syncLogService.saveSyncLog(jsonObject, logBill);
            log.info("报错后的日志：: "+jsonObject.toJSONString());
        }
    }

    /**
     * Daas 同步数据日志实现类
     */
    public static class DassLogHandler implements SyncLogService{
        /**
         * Accepts either a batch object with a "data" array, writing one log per element, or a
         * single entry; save failures are logged and swallowed, so callers never see them.
         */
        @Override
        public void saveSyncLog(JSONObject result, DynamicObject logBillTemplate) {
            // 参数校验
            if (result == null || logBillTemplate == null) {
                log.error("保存日志失败: 参数不能为空");
                return;
            }

            try {
                // 检查result中是否包含data数组
                if (result.containsKey("data")) {
                    JSONArray dataArray = result.getJSONArray("data");
                    // A present but empty or null data array saves nothing.
                    if (dataArray == null || dataArray.isEmpty()) {
                        return;
                    }

                    // 批量保存日志
                    List<DynamicObject> logBills = new ArrayList<>();
                    for (int i = 0; i < dataArray.size(); i++) {
                        JSONObject data = dataArray.getJSONObject(i);
                        // Null array elements are skipped instead of producing blank logs.
                        if (data != null) {
                            logBills.add(createLogBill(data, logBillTemplate));
                        }
                    }
                    if (!logBills.isEmpty()) {
                        // All logs of the batch go to the database in one save call.
                        SaveServiceHelper.save(logBills.toArray(new DynamicObject[0]));
                        log.info("成功保存{}条日志记录", logBills.size());
                    }
                } else {
                    // 如果result不是批处理格式，作为单条记录处理
                    DynamicObject logBill = createLogBill(result, logBillTemplate);
                    SaveServiceHelper.save(new DynamicObject[]{logBill});
                    log.info("保存单条日志记录成功");
                }
            } catch (Exception e) {
                log.error("保存日志时发生异常: " + e.getMessage(), e);
            }
        }
        /**
         * 创建日志单据对象
         */
        private DynamicObject createLogBill(JSONObject data, DynamicObject template) {
            // Each log is a clone of the template, so the template itself stays unchanged and can
            // be reused for the next record.
            CloneUtils cloneUtils = new CloneUtils(false, true);
            DynamicObject logBill = (DynamicObject) cloneUtils.clone(template);

            // 安全获取字段值并设置
            logBill.set("number", getStringSafely(data, "stock_code", ""));
            logBill.set("name", getStringSafely(data, "companyName", ""));
            logBill.set("enable", "1");
            logBill.set("status", "A");
            // The integer status set by the handlers is stored in status_log as its string form.
            logBill.set("status_log", getStringSafely(data, "status", ""));
            logBill.set("starttime", getDateSafely(data, "startTime"));
            logBill.set("endtime", getDateSafely(data, "endTime"));
            logBill.set("run_page", getStringSafely(data, "runPage", ""));

            // 安全设置period字段
            if (data.containsKey("period")) {
                Object period = data.get("period");
                if (period instanceof DynamicObject) {
                    logBill.set("period", (DynamicObject) period);
                }
            }

            return logBill;
        }

        /**
         * 安全获取字符串值
         */
        private String getStringSafely(JSONObject data, String key, String defaultValue) {
            // getString returns null for a missing key, so the default is used only when reading
            // the value throws.
            try {
                return data.getString(key);
            } catch (Exception e) {
                return defaultValue;
            }
        }

        /**
         * 安全获取日期值
         */
        private Date getDateSafely(JSONObject data, String key) {
            // A value that cannot be read as a date falls back to the current time; a missing key
            // still yields null.
            try {
                return data.getDate(key);
            } catch (Exception e) {
                return new Date();
            }
        }
    }

    /**
     * 报表同步结果处理
     */
    public static class ReportResultHandler implements ResultHandler<DaasReportTask, JSONObject>{

        /**
         * Expands each report result into one row per ths_ field, naming each row from the
         * indicator list fetched from the result's ind_path, then saves the rows and the
         * per-company logs the same way DaasResultHandler does.
         */
        @Override
        public void handleResult(List<JSONObject> results,Set<String> keySet, DynamicObject synData,
                                 DynamicObject logBill) throws IOException, InterruptedException {
            List<DynamicObject> reportItems = new ArrayList<>();
            CloneUtils cloneUtils = new CloneUtils(false,true);
            // 初始化公司+期间日志映射表（双维度聚合）
            Map<String, JSONObject> companyPeriodLogMap = new HashMap<>();
            // 初始化动态对象-日志键映射表（用于失败追踪）
            Map<DynamicObject, String> dynToLogKeyMap = new HashMap<>();
            // Each result is the keyed JSONObject built by ReportProcessor; every value under it
            // is one statement query result.
            for(JSONObject result:results){
                for(String key:result.keySet()){
                    JSONObject resultJson = result.getJSONObject(key);
                    // 获取数据
                    JSONArray dataArray = resultJson.getJSONArray("data");
                    // Statement results with no data rows are skipped without a log entry or an
                    // indicator lookup.
                    if (dataArray == null || dataArray.isEmpty()) {
                        continue;
                    }
                    // 获取指标中文名称和英文
                    String indPath = resultJson.getString("ind_path");
                    log.info("获取报表指标信息url："+indPath);
                    // One remote lookup is made per statement result to get the English-to-Chinese
                    // indicator names used for that result's rows.
                    JSONObject indexResults = IndustryUtil.pathByIndQuery(indPath);
                    JSONArray indArray = indexResults.getJSONArray("inds");
                    // Without indicator names the whole statement result is skipped, so none of
                    // its rows are saved or logged.
                    if(indArray == null || indArray.isEmpty()){
                        log.error("获取报表指标信息失败，报表指标为空");
                        continue;
                    }
                    List<JSONObject> inds = indArray.toJavaList(JSONObject.class);
                    for(int j=0;j<dataArray.size();j++){
                        JSONObject data = dataArray.getJSONObject(j);
                        // 生成公司-期间唯一键（股票代码_期间ID）
                        String companyKey = data.getString("stock_code");
                        DynamicObject period = (DynamicObject) data.get("period");
                        // As in DaasResultHandler, the period must be a DynamicObject with a Long
                        // key; the log key is stock code plus period id.
                        Long periodId = (Long) period.getPkValue(); // 获取期间ID
                        String logKey = companyKey + "_" + periodId; // 生成唯一键

                        // 聚合日志条目（同一公司+期间仅创建一次）
                        companyPeriodLogMap.computeIfAbsent(logKey, k -> {
                            JSONObject logEntry = new JSONObject();

                            // 基础信息填充（来自首条数据）
                            logEntry.put("companyName", data.getString("companyName"));
                            logEntry.put("stock_code", companyKey);
                            // Unlike DaasResultHandler, the entry stores periodId, which the log
                            // message after saving reads.
                            logEntry.put("periodId", periodId);
                            logEntry.put("status", Integer.valueOf(SyncDataLogStatusEnum.SUCCESS.getValue()));
                            logEntry.put("startTime", data.getDate("startTime"));
                            logEntry.put("endTime", new Date());
                            logEntry.put("runPage", data.getString("runPage"));
                            logEntry.put("period", data.get("period"));
                            logEntry.put("industryNum", data.getString("industryNum"));
                            logEntry.put("industryName", data.getString("industryName"));
                            logEntry.put("errorMsg", "");
                            return logEntry;
                        });
                        // 提取当前数据行中的所有报表指标键（以 ths_ 开头）
                        Set<String> indexKeys = data.keySet().stream()
                                .filter(indexKey -> indexKey.startsWith("ths_"))
                                .collect(Collectors.toSet());
                        // 创建报表数据项并填充公共属性
                        DynamicObject reportItem = createReportItem(data, synData);
                        //填充值，赋值指标名称、指标编码
                        indexKeys.forEach(reportKey ->{
                            // The first indicator whose ind_en occurs anywhere in the key wins, so
                            // inds order matters; with no match the name is left empty and the row
                            // is still saved.
                            String indCn = inds.stream() // 匹配报表指标信息
                                    .filter(ind -> reportKey.contains(ind.getString("ind_en")))
                                    .findFirst()
                                    .map(ind -> ind.getString("ind_cn"))
                                    .orElse("");
                            DynamicObject item = (DynamicObject) cloneUtils.clone(reportItem);
                            // A value that cannot be parsed, including null, becomes zero instead
                            // of stopping the loop.
                            item.set("report_value", convertToSafeDecimal(data.get(reportKey)));
                            item.set("report_index_name", indCn);
                            item.set("report_index_number", reportKey);
                            reportItems.add(item);
                            dynToLogKeyMap.put(item, logKey); // 建立关联关系
                        });
                    }
                }
            }
            // Saving, failure counting and log updates repeat DaasResultHandler's logic over
            // reportItems.
            int batchSize = 500; // 每批最大记录数
            Set<DynamicObject> failedDynObjects = Collections.synchronizedSet(new HashSet<>());
            if(keySet.isEmpty()){
                batchSave(reportItems, batchSize,false, failedDynObjects); // 分批次新增
            }else {
                // 根据 keySet 将 reportItems 分为需要更新和需要保存的两部分
                Map<Boolean, List<DynamicObject>> partitioned = reportItems.stream()
                        .collect(Collectors.partitioningBy(obj -> {
                            Long periodId = (Long) obj.getDynamicObject("period").getPkValue();
                            Long companyId = (Long) obj.getDynamicObject("listed_company").getPkValue();
                            // The key order is period id then company id, e.g. "7_42"; keySet
                            // entries must follow it.
                            String key = periodId + "_" + companyId;
                            return keySet.contains(key);
                        }));
                List<DynamicObject> toUpdate = partitioned.get(true); // 需要更新的数据
                List<DynamicObject> toSave = partitioned.get(false); // 需要保存的数据
                if(!toUpdate.isEmpty()){
                    batchSave(toUpdate, batchSize,true, failedDynObjects); // 分批次更新
                    if(!toSave.isEmpty()){
                        batchSave(toSave, batchSize,false, failedDynObjects); // 分批次新增
                    }
                }else{
                    batchSave(toSave, batchSize,false, failedDynObjects); // 分批次新增
                }
            }
            // Every key starts at zero, so the lookups below find a counter for each log entry.
            Map<String, AtomicInteger> logKeyFailureCount = new HashMap<>();
            companyPeriodLogMap.keySet().forEach(key ->
                    logKeyFailureCount.put(key, new AtomicInteger(0))
            );
            // 步骤3: 根据失败记录累加计数器
            failedDynObjects.forEach(failedObj -> {
                String logKey = dynToLogKeyMap.get(failedObj);
                if (logKey != null) {
                    logKeyFailureCount.get(logKey).incrementAndGet();
                }
            });
            // 步骤4: 更新日志状态（无失败记录则状态不变）
            companyPeriodLogMap.forEach((logKey, logEntry) -> {
                int failures = logKeyFailureCount.get(logKey).get();
                if (failures > 0) {
                    logEntry.put("status", Integer.valueOf(SyncDataLogStatusEnum.FAIL.getValue()));
                    // The count is prefixed to the message, e.g. two failed rows give "2index
                    // report is save fail;".
                    String errorMsg = failures + "index report is save fail;" + logEntry.getString("errorMsg");
                    logEntry.put("errorMsg",errorMsg);
                }
            });

            // 保存公司维度的同步日志
            for (JSONObject companyLog : companyPeriodLogMap.values()) {
                // Each entry is saved as a single log record because it carries no "data" key.
                syncLogService.saveSyncLog(companyLog, logBill);
                log.info("保存公司报表日志: {} [期间ID:{}] [状态:{}]",
                        companyLog.getString("companyName"),
                        companyLog.getLong("periodId"),
                        companyLog.getString("status"));
            }
            Thread.sleep(0);
        }

        /**
         * Records one failure log for a report task; the company name is added only when the task
         * has a company.
         */
        @Override
        public void handleError(DaasReportTask task, DynamicObject logBill) {
            JSONObject errorLog = new JSONObject();
            errorLog.put("stock_code", task.getStockCode());
            errorLog.put("status", Integer.valueOf(SyncDataLogStatusEnum.FAIL.getValue()));
            errorLog.put("startTime", task.getStartTime());
            errorLog.put("endTime", new Date());
            errorLog.put("runPage", task.getRunPage());
            errorLog.put("period", task.getCurrentPeriod());
            DynamicObject company = task.getCompany();
            if(null!=company){
                String name = (String)Optional.ofNullable(company.getString("name")).orElse("");
                errorLog.put("companyName",name);
            }
            syncLogService.saveSyncLog(errorLog, logBill);
        }

        /**
         * 辅助方法：创建报表项
         * @param data 数据
         * @param template 模板，复制模板
         * @return DynamicObject
         */
        private DynamicObject createReportItem(JSONObject data,
                                               DynamicObject template){
            // Each item is a clone of the template, so the template stays unchanged for the next
            // data row.
            CloneUtils cloneUtils = new CloneUtils(false,true);
            DynamicObject item = (DynamicObject) cloneUtils.clone(template);
            // 报表日期为空时取当前日期
            String fdreport = (String)Optional.ofNullable(data.getString("fdreport")).orElse("");
            if(StringUtils.isEmpty(fdreport)){
                item.set("report_date", new Date());
            }else {
                Date reportDate = DateUtil.stringParseDate(fdreport);
                item.set("report_date",reportDate);
            }

            item.set("listed_company", data.get("company"));
            item.set("sw_industry", data.get("industry"));
            item.set("industry_class","sw");
            item.set("period", data.get("period"));
            item.set("granularity", data.get("granularity"));
            item.set("status","A");
            item.set("enable","1");
            // The row's group value is copied into group_id as it stands.
            item.set("group_id",data.get("group"));
            return item;
        }
    }

    /**
     * 批量保存DynamicObject到数据库
     * @param synDates 待保存的DynamicObject列表
     * @param batchSize 每批保存的数量
     * @param isUpdate 是否为更新操作
     * @param failedDynObjects 保存失败的DynamicObject集合
     */
    private static void batchSave(List<DynamicObject> synDates, int batchSize,boolean isUpdate,
                                  Set<DynamicObject> failedDynObjects) {
        // 遍历synDates，按照batchSize分批次保存
        for (int i = 0; i < synDates.size(); i += batchSize) {
            // 计算当前批次的结束索引
            int end = Math.min(i + batchSize, synDates.size());
            // 获取当前批次的子列表
            List<DynamicObject> batch = synDates.subList(i, end);

            // 初始化保存结果标记
            boolean batchSuccess = true;
            // Batches cut by subList at batchSize, e.g. 1200 rows give 0-500, 500-1000 and
            // 1000-1200; a failed batch is retried one row at a time, and only rows that fail
            // alone are added to failedDynObjects.
            try {
                // 调用SaveServiceHelper的批量保存方法
                if(isUpdate){
                    // isUpdate picks update for rows matched in keySet and save for new rows.
                    SaveServiceHelper.update((DynamicObject[]) batch.toArray(new DynamicObject[0]));
                }else{
                    SaveServiceHelper.save((DynamicObject[]) batch.toArray(new DynamicObject[0]));
                }
                // 记录保存成功信息
                log.info("成功保存批次: {}-{}, 数量: {}", i, end, batch.size());
            } catch (Exception e) {
                // 记录批量保存失败信息
                log.error("批量保存失败，转为单条保存", e);
                // 设置保存结果标记为失败
                batchSuccess = false;
            }

            // 如果批量保存失败
            if (!batchSuccess) {
                // 遍历当前批次的DynamicObject
                for (DynamicObject obj : batch) {
                    // The per-row retry isolates the failing rows, so a single bad row marks only
                    // its own log key as failed.
                    try {
                        // 尝试单条保存
                        if(isUpdate){
                            SaveServiceHelper.update(new DynamicObject[]{obj});
                        }else{
                            SaveServiceHelper.save(new DynamicObject[]{obj});
                        }
                    } catch (Exception ex) {
                        // 记录单条保存失败信息
                        log.error("单条保存失败: " + obj, ex);
                        // 将保存失败的DynamicObject添加到failedDynObjects集合中
                        failedDynObjects.add(obj);
                    }
                }
            }
            // 将批次数据置为空，帮助垃圾回收
            batch = null;
        }
    }
    /**
     * Converts a value to BigDecimal with four decimals; a value that cannot be converted is
     * logged and returned as zero.
     */
    private static BigDecimal convertToSafeDecimal(Object value) {
        try {
            BigDecimal decimal;

            if (value instanceof BigDecimal) {
                decimal = (BigDecimal) value;
            } else if (value instanceof Number) {  // 防止Double直接转换异常
                // Going through toString keeps a double's printed digits, e.g. 0.1 becomes 0.1
                // instead of its long exact binary expansion.
                decimal = new BigDecimal(value.toString());
            } else {
                // Non-numeric values are parsed from their text, so a non-numeric string or null
                // throws and ends in the catch.
                decimal = new BigDecimal(value.toString());
            }
            // 超出指定精度就做处理
            BigDecimal maxValue = BigDecimal.valueOf(999999.9999);
            // Values above 999999.9999 are divided by 10000, e.g. 12345678 becomes 1234.5678;
            // values at or below the limit, including negatives, keep their size.
            if(decimal.compareTo(maxValue) > 0){
                decimal = decimal.divide(BigDecimal.valueOf(10000), 4, RoundingMode.HALF_UP);
            }
            // Scale four with half-up rounding, e.g. 3.14159 becomes 3.1416 and 2 becomes 2.0000.
            return decimal.setScale(4, RoundingMode.HALF_UP);
        } catch (Exception e) {
            log.error("数值转换失败: " + value, e);
            return BigDecimal.ZERO;
        }
    }
}
