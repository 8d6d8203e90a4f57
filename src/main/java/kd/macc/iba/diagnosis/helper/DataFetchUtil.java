/*
 * Fetches the rows of one index request of a chat (an entry built by MetricInitiateUtil: the
 * index, its dimension combinations, statistic settings, dimension sources and types, scene).
 * Each combination is asked of MetricQueryUtil per org: the org, the periods and the other
 * dimension values chosen, the change type of the statistic (time_merge_granularity; this month
 * when not given), and the agent index with the FAS index that answers that change type (its own,
 * or that of the matching aspect of a multi-aspect index). The one-profit-five-rates scene asks all
 * the agent indexes of that tag at once. A combination gives one row: the asked index, its periods,
 * the rows of the asked periods (index) and of the other periods (chart), or an error row when the
 * query failed.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.dto.IndexExcelDTO;
import kd.macc.iba.diagnosis.enums.IndexErrorEnum;
import kd.macc.iba.diagnosis.enums.VariationTypeEnum;
import kd.macc.iba.diagnosis.fecthindex.MetricQueryUtil;
import kd.macc.iba.enums.AgentIndexAspectEnum;
import kd.macc.iba.enums.OpfrIndexEnum;
import kd.macc.iba.helper.AgentIndexHelper;
import kd.macc.iba.model.agent.AgentIndex;

public class DataFetchUtil {

    private DataFetchUtil() {
    }

    public static List<Map<String, Object>> fetchDataFromInputNew(JSONObject indexParam) {
        JSONObject index = indexParam.getJSONObject("index");
        JSONObject statistic = indexParam.getJSONObject("statistic");
        if (statistic == null) {
            statistic = new JSONObject();
        }
        if (statistic.getJSONArray("statistics_dimension") == null) {
            statistic.put("statistics_dimension", new JSONArray());
        }
        JSONObject dimensionMap = indexParam.getJSONObject("dimensionMap");
        JSONObject dimensionTypeMap = indexParam.getJSONObject("dimensionTypeMap");
        String changeType = statistic.getString("time_merge_granularity");
        if (VariationTypeEnum.getVariationTypeValue(changeType) == null) {
            changeType = VariationTypeEnum.THIS_MONTH.getValue();
        }
        List<DynamicObject> metrics = new ArrayList<>(6);
        if ("5".equals(indexParam.getString("sceneType"))) {
            Map<OpfrIndexEnum, AgentIndex> opfrIndexes = AgentIndexHelper.queryOpfrIndexes();
            opfrIndexes.values().forEach(agentIndex -> metrics.add(agentIndex.getAgentIndexDy()));
        } else {
            metrics.add(BusinessDataServiceHelper.loadSingleFromCache(index.getLong("id"), "iba_agentindex"));
        }
        JSONObject metric = metric(metrics, changeType);
        String askIndexName = index.getString("name");

        List<Map<String, Object>> result = new ArrayList<>(4);
        JSONArray list = indexParam.getJSONArray("list");
        for (int i = 0; i < list.size(); i++) {
            JSONArray items = list.getJSONObject(i).getJSONArray("items");
            JSONArray orgs = new JSONArray();
            List<String> periodIds = new ArrayList<>(4);
            List<String> periodNames = new ArrayList<>(4);
            String periodSource = "";
            JSONObject otherValues = new JSONObject();
            JSONObject otherNames = new JSONObject();
            for (int k = 0; k < items.size(); k++) {
                JSONObject item = items.getJSONObject(k);
                String number = item.getString("dimension_number");
                JSONArray values = item.getJSONArray("value");
                String type = dimensionTypeMap == null ? null : dimensionTypeMap.getString(number);
                if ("0".equals(type)) {
                    orgs.addAll(values);
                } else if ("1".equals(type)) {
                    periodSource = item.getString("dimension_source");
                    for (int v = 0; v < values.size(); v++) {
                        periodIds.add(values.getJSONObject(v).getString("id"));
                        periodNames.add(values.getJSONObject(v).getString("name"));
                    }
                } else if (values != null && !values.isEmpty()) {
                    otherValues.put(number, values.getJSONObject(0).getString("id"));
                    otherNames.put(number, values.getJSONObject(0).getString("name"));
                }
            }
            for (int o = 0; o < orgs.size(); o++) {
                JSONObject org = orgs.getJSONObject(o);
                JSONObject queryParam = new JSONObject();
                queryParam.put("indexIds", new JSONArray(new ArrayList<>(metric.getJSONObject("metricRelation").keySet())));
                queryParam.put("statisticDimensions", statistic);
                queryParam.put("combineIds", new JSONArray(new ArrayList<>(periodIds)));
                queryParam.put("combineNames", new JSONArray(new ArrayList<>(periodNames)));
                queryParam.put("changeType", changeType);
                queryParam.put("orgId", org.getLong("id"));
                queryParam.put("orgName", org.getString("name"));
                queryParam.put("otherDimensionValueMap", otherValues.clone());
                queryParam.put("otherDimensionNameMap", otherNames.clone());
                queryParam.put("periodSource", periodSource);
                queryParam.put("metric", metric);
                queryParam.put("indexName", askIndexName);
                queryParam.put("dimensionTypeMap", dimensionTypeMap);
                queryParam.put("dimensionMap", dimensionMap);
                result.add(row(index, askIndexName, periodIds, periodNames, otherNames,
                        MetricQueryUtil.metricQuery(queryParam)));
            }
        }
        return result;
    }

    /**
     * The metric part of a query: the agent index records by id, the FAS index answering the change
     * type for each (metricRelation: agent index id -> change type -> FAS index id), and the FAS
     * index numbers by id (metricIdNumber) and the FAS index ids by agent index number (metricFasNumber,
     * whose numbers the industry mapping, the benchmark and the rows' dimensions are looked up by).
     */
    private static JSONObject metric(List<DynamicObject> metrics, String changeType) {
        Map<Object, DynamicObject> metricsMap = new LinkedHashMap<>(metrics.size());
        JSONObject metricRelation = new JSONObject();
        JSONObject metricIdNumber = new JSONObject();
        JSONObject metricFasNumber = new JSONObject();
        for (DynamicObject metric : metrics) {
            metricsMap.put(metric.getPkValue(), metric);
            DynamicObject fasIndex = fasIndex(metric, changeType);
            JSONObject relation = new JSONObject();
            if (fasIndex != null) {
                relation.put(changeType, fasIndex.getLong("id"));
                metricIdNumber.put(fasIndex.getString("id"), fasIndex.getString("number"));
                metricFasNumber.put(metric.getString("number"), fasIndex.getLong("id"));
            }
            metricRelation.put(metric.getString("id"), relation);
        }
        JSONObject metric = new JSONObject();
        metric.put("metricsMap", metricsMap);
        metric.put("metricRelation", metricRelation);
        metric.put("metricIdNumber", metricIdNumber);
        metric.put("metricFasNumber", metricFasNumber);
        return metric;
    }

    private static DynamicObject fasIndex(DynamicObject metric, String changeType) {
        if (!metric.getBoolean("mulaspect")) {
            return metric.getDynamicObject("fasindex");
        }
        AgentIndexAspectEnum aspect = VariationTypeEnum.THIS_YEAR.getValue().equals(changeType) ? AgentIndexAspectEnum.ANNUAL_ANALYSIS
                : VariationTypeEnum.THIS_QUARTER.getValue().equals(changeType) ? AgentIndexAspectEnum.QUARTERLY_ANALYSIS
                : AgentIndexAspectEnum.MONTHLY_ANALYSIS;
        for (DynamicObject entry : metric.getDynamicObjectCollection("aspectentry")) {
            if (aspect.getCode().equals(entry.getString("aspect"))) {
                return entry.getDynamicObject("aspect_fasindex");
            }
        }
        return null;
    }

    private static Map<String, Object> row(JSONObject index, String askIndexName, List<String> periodIds, List<String> periodNames,
                                           JSONObject otherNames, List<IndexExcelDTO> dtos) {
        Map<String, Object> row = new HashMap<>(8);
        String errorMsg = dtos.stream().filter(dto -> StringUtils.isNotEmpty(dto.getErrorCode()))
                .map(IndexExcelDTO::getErrorDesc).filter(StringUtils::isNotEmpty).reduce((a, b) -> a + "\n" + b).orElse("");
        if (!errorMsg.isEmpty()) {
            row.put("error", IndexErrorEnum.NEED_MSG.getValue());
            row.put("errorMsg", errorMsg);
            return row;
        }
        List<Map<String, Object>> master = new ArrayList<>(dtos.size());
        List<Map<String, Object>> chart = new ArrayList<>(dtos.size());
        for (IndexExcelDTO dto : dtos) {
            Map<String, Object> value = JSON.parseObject(JSON.toJSONString(dto));
            (dto.isMaster() ? master : chart).add(value);
        }
        Map<String, Object> periods = new HashMap<>(4);
        periods.put("combineId", new ArrayList<>(periodIds));
        periods.put("combineName", new ArrayList<>(periodNames));
        periods.put("auxiliaryChartId", new ArrayList<>());
        periods.put("auxiliaryChartName", new ArrayList<>());
        row.put("indexId", index.getString("id"));
        row.put("askIndexName", askIndexName);
        row.put("periods", periods);
        row.put("otherDimension", otherNames);
        row.put("index", master);
        row.put("chart", chart);
        return row;
    }
}
