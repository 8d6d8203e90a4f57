/*
 * Scheduled task that reads every ffilter entry of t_qing_bill on the sys route and parses each
 * entry as JSON to extract its AppId and the queryParam custom parameter. It keeps only distinct
 * rows whose AppId is pa or faf and whose queryParam is non-empty. Each kept queryParam is
 * Base64-deserialized into a ReportQueryParam, built into an index model by
 * FAFIndexBusinessHelper.buildFasIndex and committed to the calculate service. Failures are caught
 * per row in both the parse step and the commit loop, so a bad record is logged and skipped
 * without stopping the rest.
 */
package kd.macc.iba.faf.fas.schedule;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.macc.iba.faf.fas.FAFIndexBusinessHelper;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.fas.service.factory.FAFIndexServiceFactory;

/**
 * FAS Qing缓存定时任务
 */
public class FASQingCacheScheduleTask extends AbstractTask {

    //logger
    private static final Log logger = LogFactory.getLog(FASQingCacheScheduleTask.class);
    //algo key
    private static final String ALGO_KEY = FASQingCacheScheduleTask.class.getName();
    //default value obj
    private static final Object[] DEFAULT_VALUE_OBJ = new Object[]{ null, null };
    /**
     * Only these two AppId values pass the filter below, by exact string match.
     */
    private static final String APP_ID = "pa";
    private static final String APP_ID2 = "faf";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The job parameter map is only logged; the work itself takes no input from it.
        logger.info(String.format("[MACC-FAF] QingCache ScheduleTask execute success! map:%s", map));
        //执行定时任务逻辑
        processQingPlan();
    }

    /**
     * 定时更新Qing缓存
     */
    public void processQingPlan() {
        //t_qing_bill表
        String sql = "select ffilter from t_qing_bill";
        //从ffilter字段中解析AppId和queryParam参数
        try (DataSet planDs = DB.queryDataSet(ALGO_KEY, DBRoute.of("sys"), sql);
             DataSet mapDs = planDs.map(new MapFunction() {
                private static final long serialVersionUID = 5719531984418856508L;

                // 解析ffilter中的AppId和queryParam
                @Override
                public Object[] map(Row row) {
                    try {
                        Object object = row.get(0);
                        if (object == null) {
                            // A null column yields two nulls, which the filter drops, so such rows
                            // never reach the commit loop.
                            return DEFAULT_VALUE_OBJ;
                        }
                        byte[] byteArray = (byte[]) object;
                        // new String(byte[]) decodes with the platform default charset.
                        String filterText = new String(byteArray);
                        Map<String, Object> filterMap = SerializationUtils.fromJsonString(filterText, Map.class);
                        if (filterMap == null || filterMap.isEmpty()) {
                            return DEFAULT_VALUE_OBJ;
                        }
                        // 自定义参数
                        Map<String, String> customParams = (Map<String, String>) filterMap.get("CustomParams");
                        if (customParams == null || customParams.isEmpty()) {
                            return DEFAULT_VALUE_OBJ;
                        }
                        String appId = (String) filterMap.get("AppId");
                        // A missing queryParam key gives null here, and the filter later discards
                        // that row.
                        String queryParamBase64 = customParams.get("queryParam");
                        return new Object[]{ appId, queryParamBase64 };
                    } catch (Exception e) {
                        // Malformed JSON or a value of an unexpected type lands here; the row then
                        // falls through to the two-null default and is filtered out.
                        logger.error("[MACC-FAF] QingCache ScheduleTask parse error!", e);
                    }
                    return DEFAULT_VALUE_OBJ;
                }

                @Override
                public RowMeta getResultRowMeta() {
                    Field appIdField = new Field("appId", DataType.StringType);
                    Field queryParamField = new Field("queryParam", DataType.StringType);
                    // Field order must match the array returned by map: index 0 is appId and index
                    // 1 is queryParam, which the filter reads by position and the loop reads by
                    // name.
                    return new RowMeta(new Field[]{ appIdField, queryParamField });
                }
            }).filter(new FilterFunction() {
                private static final long serialVersionUID = 7554547707989614767L;

                @Override
                public boolean test(Row row) {
                    //过滤掉appid为空的数据
                    String appId = row.getString(0);
                    //过滤掉queryParam字段为空
                    String queryParamBase64 = row.getString(1);
                    // StringUtils.isEmpty rejects both null and empty strings, which covers the
                    // two-null default rows.
                    if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(queryParamBase64)) {
                        return false;
                    }
                    //appid要满足pa或者faf，否则过滤
                    if ( StringUtils.equals(APP_ID, appId) || StringUtils.equals(APP_ID2, appId)) {
                        return true;
                    }

                    return false;
                }
            })) {
            // Distinct works on the (appId, queryParam) pair. For example, three rows of (pa, X)
            // collapse to one commit, but (pa, X) and (faf, X) remain two rows, so X is committed
            // twice.
            try(DataSet planMap = mapDs.distinct()){
                logger.info(String.format("[MACC-FAF] QingCache ScheduleTask indexExecute begin! time:%s", System.currentTimeMillis()));
                for (Row row : planMap) {
                    try {
                        String queryParamBase64 = row.getString("queryParam");
                        //解析Qing参数queryParam
                        ReportQueryParam queryParam = (ReportQueryParam)SerializationUtils.deSerializeFromBase64(queryParamBase64);
                        //构建FAS指标模型对象
                        FAFIndex fasIndex = FAFIndexBusinessHelper.buildFasIndex(queryParam);
                        //提交计算任务
                        FAFIndexServiceFactory.getCalculateService().commit(fasIndex, 20);
                        logger.info(String.format("[MACC-FAF] QingCache ScheduleTask indexExecute success! fasIndex:%s", fasIndex));
                    } catch (Exception e) {
                        // A failure is logged and the loop moves on to the next row instead of
                        // aborting the task.
                        logger.info("[MACC-FAF] QingCache ScheduleTask indexExecute error!", e);
                    }
                }
                logger.info(String.format("[MACC-FAF] QingCache ScheduleTask indexExecute end! time:%s", System.currentTimeMillis()));
            }
        }
    }
}
