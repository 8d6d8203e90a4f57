/*
 * Supplies the data that TrendJsonBuilder puts into the trend query. It loads the enabled agent
 * index record with its organisation and period dimensions. It also lists the periods of roughly
 * the last twelve months, keyed by id, and reads the name of the current or default organisation.
 * Each method is an independent static lookup with no shared state. The period range is anchored
 * on the last day of the previous month rather than on today.
 */
package kd.macc.iba.trend;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.diagnosis.helper.OrgHelper;
import kd.macc.iba.diagnosis.helper.PeriodTransformNewUtil;
import kd.macc.iba.diagnosis.utils.DateUtil;

public class TrendAnalysisHelper {

    /**
     * @description 查询指标参数
     */
    public static TrendAnalysisDto queryAgentIndexParam(String indexId) {
        TrendAnalysisDto agentIndexParam = new TrendAnalysisDto();
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Long.valueOf throws NumberFormatException when indexId is null or not numeric, so
        // callers must pass the index id as a numeric string.
        QFilter idFilter = new QFilter("id", "=", Long.valueOf(indexId));
        // Both filters must match: the record must have this id and its enable field must equal
        // "1".
        DynamicObject agentIndexDynObj = BusinessDataServiceHelper.loadSingle("iba_agentindex", new QFilter[]{enableFilter, idFilter});
        agentIndexParam.setAgentIndexId(agentIndexDynObj.getString("id"));
        agentIndexParam.setAgentIndexName(agentIndexDynObj.getString("name"));
        DynamicObjectCollection dimentry = agentIndexDynObj.getDynamicObjectCollection("dimentry");
        // An entry with dimnesstype "0" fills the organisation fields and one with "1" fills the
        // period fields; other types are ignored. If two entries share a type, the later one
        // overwrites the earlier, and a type with no entry leaves its fields unset.
        for (DynamicObject dimensionInfo : dimentry) {
            String dimnessType = dimensionInfo.getString("dimnesstype");
            DynamicObject dimension = dimensionInfo.getDynamicObject("dimension");
            if ("0".equals(dimnessType)) {
                agentIndexParam.setDimensionOrgNum(dimension.getString("number"));
                agentIndexParam.setDimensionOrgName(dimension.getString("name"));
                // The source number read here is later used in the org item; the period source
                // read below also drives the period query in getPeriodIdList.
                agentIndexParam.setDimensionOrgSource(dimension.getString("dimensionsource.number"));
            } else if ("1".equals(dimnessType)) {
                agentIndexParam.setDimensionPeriodNum(dimension.getString("number"));
                agentIndexParam.setDimensionPeriodName(dimension.getString("name"));
                agentIndexParam.setDimensionPeriodSource(dimension.getString("dimensionsource.number"));
            }
        }
        return agentIndexParam;
    }

    /**
     * @description 查询时间范围
     */
    public static Map<String, String> getPeriodIdList(String dimensionPeriodSource) {
        //查询近一年期间
        Date[] dates = DateUtil.getPushForwardMonthStartEnd(getLastDayOfPreviousMonth(), 12);
        DynamicObjectCollection dynamicObjects = PeriodTransformNewUtil.queryAllPeriodByStartEndTime(dates, dimensionPeriodSource, "0", "4");
        // Keyed by period id, so duplicate ids collapse to one entry. It keeps the query's
        // order, and buildPeriodItem emits periods in this map's iteration order.
        Map<String, String> periodMap = Maps.newLinkedHashMap();
        for (DynamicObject dy: dynamicObjects) {
            periodMap.put(dy.getString("id"), dy.getString("name"));
        }
        return periodMap;
    }

    /**
     * @description 查询组织名称
     */
    public static String getCurrentUserOrgName() {
        // Uses the organisation of the current request context, unlike
        // getCurrentUserDefaultOrgName, which uses OrgHelper's default organisation; only the name
        // column is selected.
        DynamicObject bosOrg = QueryServiceHelper.queryOne("bos_org",
                "name",
                new QFilter("id", "=",
                        RequestContext.get().getOrgId()).toArray());
        return bosOrg.getString("name");
    }

    /**
     * @description 查询组织名称
     */
    public static String getCurrentUserDefaultOrgName() {
        Long defaultOrgId = OrgHelper.getDefaultOrgId();
        DynamicObject bosOrg = QueryServiceHelper.queryOne("bos_org",
                "name",
                new QFilter("id", "=",
                        defaultOrgId).toArray());
        return bosOrg.getString("name");
    }

    /**
     * @description 当前时间为7月份时，返回6月30号（上个月月底）
     */
    public static Date getLastDayOfPreviousMonth() {
        //当前时间
        LocalDate lastDay = LocalDate.now()
                .withDayOfMonth(1)  // 设置为当月第一天
                .minusDays(1);  // 减去1天，得到上个月最后一天
        // 转换为Date类型
        ZonedDateTime zdt = lastDay.atStartOfDay(ZoneId.systemDefault());
        // atStartOfDay gives midnight in the JVM default zone, so the instant is the start of that
        // last day, not its end. In any January the result is December 31 of the previous year,
        // and in a leap-year March it is February 29, because LocalDate handles month lengths.
        return Date.from(zdt.toInstant());
    }
}
