/*
 * Builds the JSON payload for an index lineage analysis request. The public buildJsonObj(Map)
 * reads the agent index id from the request, loads the index and its trend settings, and picks a
 * default period from the previous month and the user's default organization. It then checks the
 * user's dimension permissions and fetches index traces, or a no-permission placeholder when
 * access is denied. The response is a header (organization, period, industry), the trace list and
 * a detail object. Finally it stores the organization and period selection in chat parameter
 * history. All members are static and share no state.
 */
package kd.macc.iba.blood;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.iba.compose.IndexTraceAction;
import kd.macc.iba.compose.IndexTraceHelper;
import kd.macc.iba.compose.service.dto.QueryIndexBaseParam;
import kd.macc.iba.diagnosis.helper.ChatHistoryHelper;
import kd.macc.iba.diagnosis.helper.OrgHelper;
import kd.macc.iba.diagnosis.helper.PeriodTransformNewUtil;
import kd.macc.iba.diagnosis.utils.DateUtil;
import kd.macc.iba.enums.SearchMode;
import kd.macc.iba.enums.SearchScope;
import kd.macc.iba.faf.bservice.perm.DataPermTypeEnum;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermission;
import kd.macc.iba.faf.bservice.perm.service.dto.UserDimMemPermission;
import kd.macc.iba.faf.util.PermissionUtil;
import kd.macc.iba.trend.TrendAnalysisDto;
import kd.macc.iba.trend.TrendAnalysisHelper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 血缘分析公用帮助类
 *
 */
public class BloodAnalysisHelper {


    /**
     * Reads the request keys analysisParams (a JSON string whose indexId must parse as a Long),
     * chatSessionId, runId and identifyType. The same default org id and period id drive the query
     * filters, the permission check, the header and the saved history, so they stay consistent.
     */
    public static JSONObject buildJsonObj(Map<String, String> params) {
        String analysisParams = params.get("analysisParams");
        JSONObject jsonObj = JSON.parseObject(analysisParams);
        String agentIndexId = jsonObj.getString("indexId");
        DynamicObject agentIndexDynObj = getAgentIndexDynObj(agentIndexId);
        TrendAnalysisDto trendAnalysisDto = TrendAnalysisHelper.queryAgentIndexParam(agentIndexId);
        // 指标id
        Long fasIndexId = getFasIndexId(agentIndexDynObj);
        QueryIndexBaseParam queryIndexBaseParam = new QueryIndexBaseParam();
        queryIndexBaseParam.setAgentIndexId(Long.valueOf(agentIndexId));
        queryIndexBaseParam.setOrgNumber(trendAnalysisDto.getDimensionOrgNum());
        queryIndexBaseParam.setFasIndexId(fasIndexId);
        queryIndexBaseParam.setPeriodNumber(trendAnalysisDto.getDimensionPeriodNum());
        // 默认期间
        Map<Long, String> periodIdMap = getPeriodIdMap(trendAnalysisDto.getDimensionPeriodSource());
        // Takes whichever entry the HashMap iterates first. When no period matches the previous
        // month, periodId is null and periodName is empty, and that null period flows into the
        // filters, the permission check and the history.
        Map.Entry<Long, String> firstEntry = periodIdMap.isEmpty() ? null : periodIdMap.entrySet().iterator().next();
        Long periodId = Objects.nonNull(firstEntry) ? firstEntry.getKey() : null;
        String periodName = Objects.nonNull(firstEntry) ? firstEntry.getValue() : "";
        // Filters are keyed by dimension number, each mapped to a one-element array of member ids.
        Map<String, Object[]> dimFilters = new HashMap<>();
        dimFilters.put(trendAnalysisDto.getDimensionOrgNum(), new Object[]{OrgHelper.getDefaultOrgId()});
        dimFilters.put(trendAnalysisDto.getDimensionPeriodNum(), new Object[]{periodId});
        queryIndexBaseParam.setDimFilters(dimFilters);
        // 参数条件保存
        Map<String, Map<Object, String>> valueIdNameMap = new HashMap<>(16);
        // 期间二级展示名称
        valueIdNameMap.put(trendAnalysisDto.getDimensionPeriodNum(), Collections.singletonMap(periodId, periodName));
        // 组织二级展示名称
        valueIdNameMap.put(trendAnalysisDto.getDimensionOrgNum(), Collections.singletonMap(OrgHelper.getDefaultOrgId(), TrendAnalysisHelper.getCurrentUserDefaultOrgName()));

        List<Map<String, Object>> indexTraces;
        boolean permission = validatePermission(agentIndexId, OrgHelper.getDefaultOrgId(), periodId);

        if (!permission) {
            // On denial no query runs: a placeholder trace list for INDEX_BLOOD is used, and the
            // header, detail and history are still built and saved as usual.
            indexTraces = IndexTraceHelper.getIndexTraceNoPermission(SearchScope.INDEX_BLOOD);
        } else {
            indexTraces = IndexTraceHelper.getIndexTrace(
                    params.get("chatSessionId"), params.get("runId"), queryIndexBaseParam,
                    new ArrayList<>(), SearchScope.INDEX_BLOOD, SearchMode.GLOBAL
            );
        }

        // detail is built from whichever trace list was chosen, then receives both ids as strings
        // for the caller.
        JSONObject detail = IndexTraceAction.getIndexTraceDetail(indexTraces);
        detail.put("agentIndexId", agentIndexId);
        detail.put("fasIndexId", String.valueOf(fasIndexId));

        JSONObject result = buildJsonObj(periodName, indexTraces);
        result.put("detail", detail);
        // 保存参数条件
        saveParamHistory(params, valueIdNameMap, trendAnalysisDto);
        return result;
    }


    /**
     * 验证权限
     */
    public static boolean validatePermission(String agentIndexId, long orgId, Long periodId) {
        // Checks run in order: undefined permissions grant access, then organization, then period.
        // A dimension with no entry in the permission map is not restricted.
        long currUserId = RequestContext.get().getCurrUserId();
        // 加载指标
        DynamicObject agentIndex = BusinessDataServiceHelper.loadSingleFromCache(
                Long.valueOf(agentIndexId), "iba_agentindex"
        );
        // 获取分析体系id
        long anaSystemId = agentIndex.getLong("anasystem_id");
        // 获取当前用户拥有的全部维度权限
        UserDimMemPermission allDimPermission = PermissionUtil.getAllDimPermission(currUserId, anaSystemId);
        // The map is keyed by dimension number, which is why the index's org and period dimension
        // numbers are looked up below.
        Map<String, DimMemPermission> permissions = allDimPermission.getPermissions();
        // 未定义维度权限时不做限制
        if (allDimPermission.getUndefine() != Boolean.FALSE) {
            // Access is refused only when getUndefine() returns the Boolean.FALSE instance; a null
            // value also counts as undefined and grants access.
            return true;
        }
        // Runs before the member checks, which compare members against String.valueOf of the org
        // and period ids.
        allDimPermission.setAllMemberToString();
        // 查询指标维度编码
        TrendAnalysisDto trendAnalysisDto = TrendAnalysisHelper.queryAgentIndexParam(agentIndexId);
        String dimensionOrgNum = trendAnalysisDto.getDimensionOrgNum();
        String dimensionPeriodNum = trendAnalysisDto.getDimensionPeriodNum();
        // 检查组织维度权限
        DimMemPermission orgPermission = permissions.get(dimensionOrgNum);
        // 明细数据：可使用组织“仅汇总节点”
        if (orgPermission != null &&
                DataPermTypeEnum.SUMMARY.getCode().equals(orgPermission.getDpt())) {
            // A summary-only organization permission always denies, because this analysis reads
            // detail data for one organization.
            return false;
        }
        // 指定组织/组织+下级，需检查具体权限
        if (orgPermission != null &&
                (DataPermTypeEnum.MEMBER_ONLY.getCode().equals(orgPermission.getDpt())
                        || DataPermTypeEnum.MEMBER_AND_SUMMARY.getCode().equals(orgPermission.getDpt()))) {
            // 检查用户是否拥有查询组织的权限
            if (!UserDimMemPermission.validatePermission(orgPermission, String.valueOf(orgId))) {
                // Failing the organization member check ends the method; passing it only moves on
                // to the period checks.
                return false;
            }
        }

        // 检查期间维度权限
        DimMemPermission periodPermission = permissions.get(dimensionPeriodNum);
        // 明细数据：可使用期间“仅汇总”
        if (periodPermission != null &&
                DataPermTypeEnum.SUMMARY.getCode().equals(periodPermission.getDpt())) {
            // The same rules apply to the period. A null periodId is checked as the string "null".
            return false;
        }
        // 指定期间/期间+下级，需检查具体权限
        if (periodPermission != null &&
                (DataPermTypeEnum.MEMBER_ONLY.getCode().equals(periodPermission.getDpt())
                        || DataPermTypeEnum.MEMBER_AND_SUMMARY.getCode().equals(periodPermission.getDpt()))) {
            // 检查用户是否拥有查询期间的权限
            return UserDimMemPermission.validatePermission(periodPermission, String.valueOf(periodId));
        }
        // 具有权限
        return true;
    }

    /**
     * 保存参数条件
     */
    private static void saveParamHistory(Map<String, String> params,
                                         Map<String, Map<Object, String>> valueIdNameMap,
                                         TrendAnalysisDto trendAnalysisDto) {
        // Produces {identifyType, runId, dimensionParams:[{index:{name,id}, list:[org and period
        // entries]}]}, which the page uses to restore its filters.
        String runId = params.get("runId");
        String identifyType = params.get("identifyType");
        // 保存参数条件，用于初始化页面
        JSONObject param = new JSONObject();
        param.put("identifyType", identifyType);
        param.put("runId", runId);
        // 参数
        JSONArray dimensionParams = new JSONArray();
        // The array is attached before it is filled; later adds to dimensionParams and list still
        // appear in param because the JSON objects hold the same instances.
        param.put("dimensionParams", dimensionParams);
        JSONObject dimensionParam = new JSONObject();
        dimensionParams.add(dimensionParam);
        // 指标
        String indexname = trendAnalysisDto.getAgentIndexName();
        String agentIndexId = trendAnalysisDto.getAgentIndexId();
        JSONObject index = new JSONObject();
        index.put("name", indexname);
        index.put("id", String.valueOf(agentIndexId));
        dimensionParam.put("index", index);
        // 参数
        JSONArray list = new JSONArray();
        dimensionParam.put("list", list);
        // 组织
        long orgId = OrgHelper.getDefaultOrgId();

        // 组织、期间
        Map<Object, String> flatValueMap = valueIdNameMap.values().stream()
                .flatMap(map -> map.entrySet().stream())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (v1, v2) -> v1
                ));
        // 组织、期间
        flatValueMap.keySet().forEach(id -> {
            // A key that is a Long equal to the default org id becomes the organization parameter.
            // Every other key, including a null period id, becomes the period parameter. List
            // order follows HashMap key order, not org-then-period.
            if (id instanceof Long && (Long) id == orgId) {
                // 组织
                JSONObject org = new JSONObject();
                org.put("name", flatValueMap.get(id));
                org.put("id", orgId);
                JSONArray value = new JSONArray();
                value.add(org);
                JSONObject orgParam = new JSONObject();
                orgParam.put("dimension_number", trendAnalysisDto.getDimensionOrgNum());
                orgParam.put("name", trendAnalysisDto.getDimensionOrgName());
                orgParam.put("dimension_source", trendAnalysisDto.getDimensionOrgSource());
                orgParam.put("value", value);
                list.add(orgParam);
            } else {
                // 期间
                JSONObject period = new JSONObject();
                period.put("name", flatValueMap.get(id));
                period.put("id", id);
                JSONArray value = new JSONArray();
                value.add(period);
                JSONObject periodParam = new JSONObject();
                periodParam.put("dimension_number", trendAnalysisDto.getDimensionPeriodNum());
                periodParam.put("name", trendAnalysisDto.getDimensionPeriodName());
                periodParam.put("dimension_source", trendAnalysisDto.getDimensionPeriodSource());
                periodParam.put("value", value);
                list.add(periodParam);
            }
        });
        // 保存
        ChatHistoryHelper.saveParamHistory(JSON.toJSONString(param));
    }

    @NotNull
    private static JSONObject buildJsonObj(String periodName, List<Map<String, Object>> indexTraces) {
        // The header carries a show flag, the default organization's name, the chosen period name
        // and a localized industry line.
        JSONObject header = new JSONObject();
        header.put("show", true);
        header.put("org", TrendAnalysisHelper.getCurrentUserDefaultOrgName());
        header.put("period", periodName);
        String desc = ResManager.loadKDString(
                "所属行业：%s", "StatisticRenderUtil_0",
                "macc-iba-business"
        );
        // When no industry is configured, the line is the localized prefix followed by an empty
        // value.
        header.put("other", String.format(desc, getSysParamIndustry()));
        JSONArray results = new JSONArray();
        // The traces are copied into a JSONArray, so later changes to the list do not affect
        // results.
        results.addAll(indexTraces);
        JSONObject root = new JSONObject();
        root.put("header", header);
        root.put("results", results);
        return root;
    }

    /**
     * 获取系统参数行业
     */
    private static String getSysParamIndustry() {
        // Loads the industry parameter of the iba application for the default organization. A
        // missing or blank value gives an empty string.
        Long orgId = OrgHelper.getDefaultOrgId();
        AppParam param = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), orgId);
        Object industryObj = SystemParamServiceHelper.loadAppParameterFromCache(param, "industry");
        if (industryObj == null || StringUtils.isEmpty(industryObj.toString())) {
            return "";
        }
        // The parameter is expected to be a map whose name entry maps locale codes to text. Only
        // zh_CN is read, so a missing zh_CN text returns null.
        Map map = (Map) industryObj;
        return (String)((Map) map.get("name")).get("zh_CN");
    }

    /**
     * 获取年度分析指标Id
     */
    private static Long getFasIndexId(DynamicObject agentIndexDynObj) {
        // For a multi-aspect index, scans the entries and their analysis scenes in order and
        // returns the fas index id of the first entry that has an annual_analysis scene, or null
        // if none has one. Otherwise it returns the single fasindex id.
        boolean isMulAspect = agentIndexDynObj.getBoolean("mulaspect");
        if (isMulAspect) {
            // 获取指标
            DynamicObjectCollection indexEntryList = agentIndexDynObj.getDynamicObjectCollection("indexentry");
            // 遍历指标
            for (DynamicObject indexEntry : indexEntryList) {
                // 获取分析场景
                DynamicObjectCollection indexAnalysisSceneList = indexEntry.getDynamicObjectCollection("index_analysisscene");
                for (DynamicObject indexAnalysisScene : indexAnalysisSceneList) {
                    DynamicObject indexAnalysisSceneItem = indexAnalysisScene.getDynamicObject("fbasedataid");
                    String number = indexAnalysisSceneItem.getString("number");
                    if (StringUtils.equals(number, "annual_analysis")) {
                        // 年度分析 - 返回指标Id
                        return indexEntry.getDynamicObject("index_fasindex").getLong("id");
                    }
                }
            }
            return null;
        } else {
            return agentIndexDynObj.getDynamicObject("fasindex").getLong("id");
        }
    }

    /**
     * 获取指标
     */
    private static DynamicObject getAgentIndexDynObj(String indexId) {
        // Reads the same iba_agentindex entity from cache that validatePermission loads.
        return BusinessDataServiceHelper.loadSingleFromCache(
                Long.valueOf(indexId), "iba_agentindex"
        );
    }

    /**
     * 获取上一个月最后一天
     */
    private static Date getLastDayOfPreviousMonth() {
        // Stepping back one day from the first of the current month gives the previous month's
        // last day; on any day in March this is the last day of February. The result is midnight
        // in the system time zone.
        LocalDate lastDay = LocalDate.now().withDayOfMonth(1).minusDays(1);
        // 转换为 Date（需处理时区）
        ZonedDateTime zdt = lastDay.atStartOfDay(ZoneId.systemDefault());
        return Date.from(zdt.toInstant());
    }


    /**
     * 根据期间数据源获取期间id
     */
    private static Map<Long, String> getPeriodIdMap(String dimensionPeriodSource) {
        // 当前所属期间：上一个月
        Date[] dates = DateUtil.getPushForwardMonthStartEnd(getLastDayOfPreviousMonth(), 0);
        // Queries periods of the given data source over the date pair that DateUtil derives from
        // last month's final day with offset 0.
        DynamicObjectCollection dynamicObjects = PeriodTransformNewUtil.queryAllPeriodByStartEndTime(dates, dimensionPeriodSource, "0", "4");
        Map<Long, String> periodMap = Maps.newHashMap();
        // Keys are period ids, so a repeated id keeps its last name. An empty result yields an
        // empty map, which gives the caller a null period.
        for (DynamicObject dy : dynamicObjects) {
            periodMap.put(dy.getLong("id"), dy.getString("name"));
        }
        return periodMap;
    }
}
