/*
 * Query helpers for analysis models, their dimensions and their periods. queryModelIdByFormId
 * derives a table number from a form id and hands it to queryModelIdByTableNumber, which picks the
 * column from the form id prefix and reads iba_analysismodel. getAllModelQFilter builds the filter
 * for usable models, and getQFilterByDimension turns a dimension record into a filter on its
 * values. getNowPrePeriodId finds the period that contains the date DateUtil.getLastMonth gives
 * for now.
 */
package kd.macc.iba.faf.designer;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.designer.enums.DataBaseType;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;
import kd.macc.iba.faf.management.enums.TaskStatusEnum;
import kd.macc.iba.faf.management.factory.TaskParamFactory;
import kd.macc.iba.faf.util.DateUtil;

public class ModelBusinessServiceHelper {

    public static boolean isExistUnFinishedTask(Long modelId){
        QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        queryTaskParam.setModelId(modelId);
        queryTaskParam.setTaskStatuses(Stream.of(TaskStatusEnum.TODO.getCode(), TaskStatusEnum.PROCESSING.getCode()).collect(Collectors.toList()));
        return false;
    }

    public static Long queryModelIdByFormId(String billFormId) {
        try {
            Long modelId;
            // Form id "iba_dyn_sales_d" loses its first four characters and the "_d" suffix,
            // giving "dyn_sales". If no model has that table number, "dyn_sales_d" is tried as
            // well.
            if (billFormId.endsWith("_d")) {
                String substring = billFormId.substring("iba".length() + 1, billFormId.length() - 2);
                modelId = queryModelIdByTableNumber(billFormId, substring);
                if (modelId == null) {
                    modelId = queryModelIdByTableNumber(billFormId, substring + "_d");
                }
            } else {
                // Without the suffix, as in "iba_dym_cost", only the first four characters are
                // dropped, giving "dym_cost".
                String substring = billFormId.substring("iba".length() + 1);
                modelId =  queryModelIdByTableNumber(billFormId, substring);
            }
            if (modelId != null) {
                return modelId;
            } else {
                throw new KDBizException(String.format("%s is not find.", billFormId));
            }
        }catch (Exception ex){
            throw new KDBizException(ex.getMessage());
        }
    }

    public static Long queryModelIdByTableNumber(String billFormId, String tablenumberKey){
        QFilter qFilter;
        // iba_dyn forms match against tablenumber and iba_dym forms against tablenumberck; any
        // other prefix is rejected.
        if (billFormId.startsWith("iba_dyn")) {
            qFilter = new QFilter("tablenumber", "=", tablenumberKey);
        } else if(billFormId.startsWith("iba_dym")) {
            qFilter = new QFilter("tablenumberck", "=", tablenumberKey);
        } else {
            throw new KDBizException(String.format("billFormId: %s is not support.", billFormId));
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("iba_analysismodel", "id", qFilter.toArray());
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        // Null lets queryModelIdByFormId try its fallback table number.
        return null;
    }

    public static QFilter getAllModelQFilter(Object systemPkvalue) {
        QFilter filter;
        if (systemPkvalue != null) {
            filter = new QFilter("analysis_system", "=", systemPkvalue);
        } else {
            filter = new QFilter("analysis_system.enable", "=", "1");
        }
        filter.and("enable", "=", "1");
        // A model counts only if the table number column for its database type differs from a
        // single space: tablenumber for the default type, tablenumberck for ClickHouse.
        QFilter or = new QFilter("databasetype", "=", DataBaseType.DEFAULT.getCode()).and("tablenumber", "!="," ")
                .or(new QFilter("databasetype", "=", DataBaseType.ClickHouse.getCode()).and("tablenumberck", "!="," "));
        return filter.and(or);
    }

    /**
     * 获取维度过滤条件
     * <p><strong>维度类型=数据库 and 维度类型字段 is not null and 维度类型值!=null</strong> <br/>
     *     <li>then <strong>维度类型字段 = 维度类型值</strong></li>
     *     <li>else <strong>null</strong> </li>
     * </p>
     * <p><strong>维度类型=辅助资料</strong><br/>
     *     <li>then <strong>辅助资料类型.分组 = 辅助资料类型.辅助资料值</strong></li>
     * </p>
     * <p><strong>其他</strong><br/>
     *     <li>then <strong>null</strong></li>
     * </p>
     */
    public static QFilter getQFilterByDimension ( DynamicObject dimension){
        if (dimension == null) {
            return null;
        }
        try {
            String dimensiontype = dimension.getString("dimensiontype");
            if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
                String grouptype = dimension.getString("typefield");
                Object group_id = dimension.get("group_id");
                // A missing type field or group gives no filter from this branch, unless the
                // source is iba_analysisperiod; otherwise the method falls through to null.
                if (StringUtils.isNotEmpty(grouptype) && group_id != null) {
                    QFilter qFilter = new QFilter(grouptype, "=", group_id);
                    // bd_period dimensions also exclude adjusting periods.
                    if ("bd_period".equals(dimension.getString("dimensionsource_id"))) {
                        qFilter = qFilter.and("isadjustperiod", "=", "0");
                    }
                    return qFilter;
                } else if ("iba_analysisperiod".equals(dimension.getString("dimensionsource_id"))) {
                    // 非调整期
                    return new QFilter("isadjust", "=", "0");
                }
            } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
                // A null assistantsource fails on getPkValue; the catch below logs that exception
                // and rethrows it as KDBizException.
                DynamicObject assistant = dimension.getDynamicObject("assistantsource");
                return new QFilter("group", "=", assistant.getPkValue());
            }
            return null;
        } catch (Exception ex){
            LogFactory.getLog(ModelBusinessServiceHelper.class).error("[faf]Helper,model", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * <strong>bd_period 取当前期间的上期期间</strong> <br/>
     * <strong>iba_analysisperiod 取非调整期,当前期间的上期</strong>
     */
    public static Object getNowPrePeriodId(String periodEntityid, QFilter periodTypeFilter) {
        // For bd_period the caller's periodTypeFilter narrows the match. For iba_analysisperiod
        // that filter is ignored, and leaf, non-adjusting periods are required instead.
        if (Objects.equals("bd_period", periodEntityid)) {
            Date lastMonth = DateUtil.getDataFormat(DateUtil.getLastMonth(new Date(), 1), true);
            // 取上个月所在的期间
            QFilter dateFilter = new QFilter("begindate", "<=", lastMonth).and(new QFilter("enddate", ">=", lastMonth));
            // At most one key is fetched; a null key or no match leads to the final null.
            List<Object> objectList = QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[]{dateFilter, periodTypeFilter}, null, 1);
            for (Object pkvalue : objectList) {
                if (pkvalue != null) {
                    return pkvalue;
                }
            }
        } else if (Objects.equals("iba_analysisperiod", periodEntityid)) {
            Date lastMonth = DateUtil.getDataFormat(DateUtil.getLastMonth(new Date(), 1), true);
            // 取上个月所在的期间
            QFilter dateFilter = new QFilter("startdate", "<=", lastMonth).and(new QFilter("enddate", ">=", lastMonth));
            QFilter qFilter = new QFilter("isleaf", "=", "1").and("isadjust", "=", "0");
            List<Object> objectList = QueryServiceHelper.queryPrimaryKeys("iba_analysisperiod", new QFilter[]{dateFilter, qFilter}, null, 1);
            for (Object pkvalue : objectList) {
                if (pkvalue != null) {
                    return pkvalue;
                }
            }
        }
        // Reached for any other entity id, or when no period covers the date.
        return null;
    }
}
