/*
 * Turns the raw action parameters into the JSON body for the metric query. It parses the
 * analysisParams string and loads the agent index named by its indexId. With Jackson it then
 * builds a tree holding the request ids, the user input, one dimension parameter (index, period
 * key, a period item and an org item), a type map of dimension numbers and a statistics block
 * keyed by index id. The tree is converted to a Map and wrapped in a fastjson JSONObject for the
 * caller. Period and org values come from database lookups made during building, so every call
 * queries the index, the periods and the default organisation.
 */
package kd.macc.iba.trend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import kd.macc.iba.diagnosis.helper.OrgHelper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @description 趋势JSON转化
 */
public class TrendJsonBuilder {

    /**
     * @description 构造JSONObject
     */
    public static JSONObject buildJSONObj(Map<String, String> params) {
        String analysisParams = params.get("analysisParams");
        // StringUtils.isEmpty treats null and "" alike, so a missing analysisParams returns an
        // empty object without touching the database.
        if (StringUtils.isEmpty(analysisParams)) {
            return new JSONObject();
        }
        JSONObject jsonObj = JSON.parseObject(analysisParams);
        // Only indexId and userInput are read from analysisParams; any other keys in it are
        // ignored.
        TrendAnalysisDto trendAnalysisDto = TrendAnalysisHelper.queryAgentIndexParam(jsonObj.getString("indexId"));
        ObjectMapper mapper = new ObjectMapper();
        // runId, chatSessionId and identifyType are copied from the outer params map, not from
        // analysisParams, and an absent key is written as a JSON null.
        ObjectNode rootNode = mapper.createObjectNode();
        //runId
        rootNode.put("runId", params.get("runId"));
        //sessionId
        rootNode.put("chatSessionId", params.get("chatSessionId"));
        //identifyType
        rootNode.put("identifyType", params.get("identifyType"));
        //userInput
        rootNode.put("userInput", jsonObj.getString("userInput"));
        //构建dimensionParams
        ArrayNode dimensionParamsArray = buildDimensionParamArray(trendAnalysisDto, mapper);
        rootNode.set("dimensionParams", dimensionParamsArray);
        //构建allDimensionTypeMap
        ObjectNode allDimensionTypeMap = buildAllDimensionTypeMap(trendAnalysisDto, mapper);
        // Keys are the period and org dimension numbers, so they match the dimension_number values
        // of the list items and the periodKey.
        rootNode.set("allDimensionTypeMap", allDimensionTypeMap);
        //构建statisticsMap
        ObjectNode statisticsMap = buildStatisticsMap(trendAnalysisDto, mapper);
        rootNode.set("statisticsMap", statisticsMap);
        //转为Map
        Map<String, Object> map = mapper.convertValue(rootNode, Map.class);
        return new JSONObject(map);
    }

    @NotNull
    private static ArrayNode buildDimensionParamArray(TrendAnalysisDto trendAnalysisDto, ObjectMapper mapper) {
        // The array always holds exactly one dimension parameter, whose list always has the period
        // item first and the org item second.
        ArrayNode dimensionParamsArray = mapper.createArrayNode();
        ObjectNode dimensionParam = mapper.createObjectNode();
        //////////////////////////////////////////index//////////////////////////////////////////
        ObjectNode indexNode = buildIndexNode(trendAnalysisDto, mapper);
        dimensionParam.set("index", indexNode);
        //////////////////////////////////////////periodKey//////////////////////////////////////////
        dimensionParam.put("periodKey", trendAnalysisDto.getDimensionPeriodNum());
        //////////////////////////////////////////list//////////////////////////////////////////
        ArrayNode listArray = mapper.createArrayNode();
        //////////////////////////////////////////periodItem//////////////////////////////////////////
        ObjectNode periodItem = buildPeriodItem(trendAnalysisDto, mapper);
        listArray.add(periodItem);
        //////////////////////////////////////////orgItem//////////////////////////////////////////
        ObjectNode orgItem = buildOrgItem(trendAnalysisDto, mapper);
        listArray.add(orgItem);
        //////////////////////////////////////////listArray//////////////////////////////////////////
        dimensionParam.set("list", listArray);
        dimensionParamsArray.add(dimensionParam);
        return dimensionParamsArray;
    }

    @NotNull
    private static ObjectNode buildOrgItem(TrendAnalysisDto trendAnalysisDto, ObjectMapper mapper) {
        ObjectNode orgItem = mapper.createObjectNode();
        orgItem.put("dimension_number", trendAnalysisDto.getDimensionOrgNum());
        orgItem.put("dimension_source", trendAnalysisDto.getDimensionOrgSource());
        orgItem.put("name", trendAnalysisDto.getDimensionOrgName());
        ArrayNode orgValues = mapper.createArrayNode();
        ObjectNode orgValue = mapper.createObjectNode();
        // The default organisation id is fetched here and again inside
        // getCurrentUserDefaultOrgName. String concatenation turns the Long into text, so a null
        // id becomes "null".
        orgValue.put("id", OrgHelper.getDefaultOrgId() + "");
        orgValue.put("name", TrendAnalysisHelper.getCurrentUserDefaultOrgName());
        orgValues.add(orgValue);
        // The value array always has a single entry, the default organisation, while the period
        // item uses the same shape for many entries.
        orgItem.set("value", orgValues);
        return orgItem;
    }

    @NotNull
    private static ObjectNode buildIndexNode(TrendAnalysisDto trendAnalysisDto, ObjectMapper mapper) {
        ObjectNode indexNode = mapper.createObjectNode();
        indexNode.put("id", trendAnalysisDto.getAgentIndexId());
        indexNode.put("name", trendAnalysisDto.getAgentIndexName());
        return indexNode;
    }

    @NotNull
    private static ObjectNode buildPeriodItem(TrendAnalysisDto trendAnalysisDto, ObjectMapper mapper) {
        ObjectNode periodItem = mapper.createObjectNode();
        periodItem.put("dimension_number", trendAnalysisDto.getDimensionPeriodNum());
        periodItem.put("name", trendAnalysisDto.getDimensionPeriodName());
        periodItem.put("dimension_source", trendAnalysisDto.getDimensionPeriodSource());
        // The period source read from the index also decides which periods are listed.
        Map<String, String> periodMap = TrendAnalysisHelper.getPeriodIdList(trendAnalysisDto.getDimensionPeriodSource());
        ArrayNode periodValues = mapper.createArrayNode();
        // Adds one {id, name} object per period, so twelve monthly periods give twelve entries, in
        // HashMap iteration order rather than time order.
        for (Map.Entry<String, String> entry : periodMap.entrySet()) {
            ObjectNode periodValue = mapper.createObjectNode();
            periodValue.put("id", entry.getKey());
            periodValue.put("name", entry.getValue());
            periodValues.add(periodValue);
        }
        periodItem.set("value", periodValues);
        return periodItem;
    }

    @NotNull
    private static ObjectNode buildStatisticsMap(TrendAnalysisDto trendAnalysisDto, ObjectMapper mapper) {
        ObjectNode statisticsMap = mapper.createObjectNode();
        // 用于动态构建field
        ObjectNode indexStats = mapper.createObjectNode();

        // 设置各个字段的默认值
        indexStats.put("result_limit_number", "");
        // Only chart_type and analysis_type carry values; every other field is an empty string,
        // and statistics_dimension is an empty array.
        indexStats.put("chart_type", "line");
        indexStats.put("time_merge_granularity", "");
        indexStats.put("analysis_type", "trend_analysis"); // 默认值为 trend analysis
        indexStats.put("card_type", "");
        indexStats.put("index_name", "");
        indexStats.put("sorting_dimension", "");
        indexStats.put("sorting_method", "");
        indexStats.put("attribution_type", "");
        indexStats.put("appoint_dimension", "");

        // 创建空的统计维度数组
        ArrayNode statisticsDimension = mapper.createArrayNode();
        indexStats.set("statistics_dimension", statisticsDimension);

        // 最终插入到 statisticsMap 中
        statisticsMap.set(trendAnalysisDto.getAgentIndexId(), indexStats);
        return statisticsMap;
    }

    @NotNull
    private static ObjectNode buildAllDimensionTypeMap(TrendAnalysisDto trendAnalysisDto, ObjectMapper mapper) {
        ObjectNode allDimensionTypeMap = mapper.createObjectNode();
        // The codes match the dimnesstype values read in queryAgentIndexParam: period "1", org
        // "0". With period number P and org number O the map is {P: "1", O: "0"}; if both numbers
        // were equal, the org put would overwrite and leave only "0".
        allDimensionTypeMap.put(trendAnalysisDto.getDimensionPeriodNum(), "1");
        allDimensionTypeMap.put(trendAnalysisDto.getDimensionOrgNum(), "0");
        return allDimensionTypeMap;
    }

}
