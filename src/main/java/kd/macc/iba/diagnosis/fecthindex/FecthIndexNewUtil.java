/*
 * Fetches metric data for a chat session and returns it as a map of strings. It first stores the
 * raw input parameters as a data-query row in the chat history and pushes a fetch-data thinking
 * message. It then merges the metric parameters, tags composition and comprehensive analyses with
 * a subtype, and records the clarified parameters as a user message. Finally MetricInitiateUtil
 * builds one request list per agent and sends the requests in batch, and AttributionAction adds an
 * attribution result. The output holds the fetched rows, the updated statistics map, the error
 * text and the unchanged statisticsParam string.
 */
package kd.macc.iba.diagnosis.fecthindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.attribution.AttributionAction;
import kd.macc.iba.attribution.model.AttributionResult;
import kd.macc.iba.diagnosis.chat.model.ChatHistoryDetail;
import kd.macc.iba.diagnosis.enums.AgentEnum;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.diagnosis.enums.CompositionAnalysisSubtypeEnum;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.helper.ChainThinkingHelper;
import kd.macc.iba.diagnosis.helper.ChatHistoryHelper;
import kd.macc.iba.diagnosis.helper.MetricInitiateUtil;

/**
 * 指标参数拉取
 */
public class FecthIndexNewUtil implements IGPTAction {

    private static final Log log = LogFactory.getLog(FecthIndexNewUtil.class);

    /**
     * All inputs arrive as JSON strings in inputParam and are parsed here. The parameter history
     * is saved before isSatisfy is checked, so it always holds the full original input, including
     * both dimensionParams and paramConfirm.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
        log.info("action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));
        // 入参
        String input = inputParam.get("input");
        String runId = inputParam.get("runId");
        String isSatisfy = inputParam.get("isSatisfy");
        String identifyType = inputParam.get("identifyType");
        String chatSessionId = inputParam.get("chatSessionId");
        // 所有指标维度类型
        String dimensionTypeMapStr = inputParam.get("allDimensionTypeMap");
        // 带维度指标参数
        String indexParams = inputParam.get("dimensionParams");
        // 不带维度指标参数
        String indexNoDimensionParams = inputParam.get("noDimensionParams");
        // 归因分析和构成分析指标
        String statisticsMapStr = inputParam.get("statisticsMap");
        JSONObject statisticsMap = JSONObject.parseObject(statisticsMapStr);
        // 推送
        ChainThinkingHelper.sendChainThinkingMsg(chatSessionId, ThinkCategoryType.FETCH_DATA);
        // 带结构指标参数
        String statisticsParamStr = inputParam.get("statisticsParam");
        // 带结构指标维度入参
        String statisticsDimensionMapStr = inputParam.get("statisticsDimensionMap");
        JSONObject statisticsDimensionMap = JSONObject.parseObject(statisticsDimensionMapStr);

        JSONObject statisticsParam = JSONObject.parseObject(statisticsParamStr);

        //保存拉取的指标参数
        paramsSave(identifyType, runId, inputParam);

        // Boolean.parseBoolean is true only for "true" in any letter case. A null or any other
        // value therefore replaces dimensionParams with the user-confirmed paramConfirm list.
        if (!Boolean.parseBoolean(isSatisfy)) {
            indexParams = inputParam.get("paramConfirm");
        }
        // resultArray is the working list of all metric parameters. Metrics with dimensions come
        // first and metrics without dimensions are appended after them. Later steps read this same
        // list to build the display list, the request map and the composition subtypes.
        JSONArray resultArray = JSONArray.parseArray(indexParams);
        // A null or empty noDimensionParams string is skipped, so resultArray then holds only the
        // dimensioned metrics.
        if (!StringUtils.isEmpty(indexNoDimensionParams)) {
            JSONArray noDimensionParams = JSONArray.parseArray(indexNoDimensionParams);
            resultArray.addAll(noDimensionParams);
        }
        JSONObject dimensionTypeMap = JSONObject.parseObject(dimensionTypeMapStr);
        //构成分析子类型特殊处理
        JSONObject statisticsMapNew = handleCompositionAnalysis(statisticsMap, dimensionTypeMap, resultArray, statisticsParam);
        //封装最终结果给前端展示
        JSONArray finalResultList = getFinalResultList(resultArray);
        // The display list is stored as the user's clarify result in the chat history before any
        // agent is called.
        saveUserClearChat(identifyType, finalResultList.toJSONString(), runId);
        //封装请求参数
        Map<String, JSONObject> paramMap = MetricInitiateUtil.handleParamMap(resultArray);
        log.info("paramMap: {}", SerializationUtils.toJsonString(paramMap));
        // Requests are grouped by agent from the structured dimension map, the per-metric
        // parameters, the subtype-tagged statistics map, the dimension types and statisticsParam.
        Map<AgentEnum, List<JSONObject>> multiParamMap = MetricInitiateUtil.assembleParam(statisticsDimensionMap, paramMap, statisticsMapNew, dimensionTypeMap, statisticsParam);
        //批量请求agent
        List<Map<String, Object>> allDatas = new ArrayList<>(paramMap.size());
        Map<AgentEnum, List<Map<String, Object>>> errorMap = new HashMap<>(1);
        // batchRequest fills allDatas with the returned rows and errorMap with failures for each
        // agent, in place. handleErrorMessage then turns errorMap into a single text.
        MetricInitiateUtil.batchRequest(multiParamMap, allDatas, errorMap);
        StringBuilder errorInfos = MetricInitiateUtil.handleErrorMessage(errorMap);
        Map<String, String> resultMap = new HashMap<>(6);
        // 归因分析
        AttributionResult attributionResult = new AttributionAction(inputParam, paramMap).invokeAction();
        // The attribution result is added only when it has content, so callers must allow the
        // attributionResult key to be missing.
        if (attributionResult.hasResult()) {
            resultMap.put("attributionResult", JSON.toJSONString(attributionResult));
        }
        resultMap.put("fetchData", JSON.toJSONString(allDatas));
        resultMap.put("statisticsMap", JSON.toJSONString(statisticsMapNew));
        resultMap.put("errorMsg", errorInfos.toString());
        // The raw input string is passed through unchanged. Only statisticsMap is returned in its
        // updated form.
        resultMap.put("statisticsParam", statisticsParamStr);
        log.info("action: {}, result：{}", action, SerializationUtils.toJsonString(resultMap));
        return resultMap;
    }

    /**
     * 保存
     *
     * @param identifyType identifyType
     * @param msg    最终结果
     * @param runId  runId
     */
    private void saveUserClearChat(String identifyType, String msg, String runId) {
        // Saving is skipped when the message parses to an empty array, or when its first element
        // has type "indicator" or "indicator-query". If parsing fails, the error is only logged
        // and the message is still saved.
        try {
            JSONArray json = JSONObject.parseArray(msg);
            if (CollectionUtils.isEmpty(json)) {
                return;
            }
            JSONObject jsonObject = json.getJSONObject(0);
            String type = jsonObject.getString("type");
            if ("indicator".equals(type) || "indicator-query".equals(type)) {
                return;
            }
        } catch (Exception e) {
            log.error("用户对话JSON转换异常%s", msg);
        }
        // The message is stored with role "user" and message type CLARIFY_RESULT under the history
        // record for identifyType.
        ChatHistoryDetail chatDetail = new ChatHistoryDetail("user", msg, runId, MsgTypeEnum.CLARIFY_RESULT);
        ChatHistoryHelper.addChatHistoryDetail(identifyType, chatDetail);
    }

    /**
     * 封装最终结果给前端展示
     */
    private JSONArray getFinalResultList(JSONArray resultArray) {
        log.info("wf_cwzdfx--参数向量检索最终结果{}", resultArray);
        // Each metric entry is reduced to {title, id, list}. title and id come from index.name and
        // index.id, and each dimension keeps only name, dimension_number, dimension_source and
        // value.
        JSONArray indexList = new JSONArray();
        for (int i = 0; i < resultArray.size(); i++) {
            JSONObject jsonObject = resultArray.getJSONObject(i);
            String index = jsonObject.getJSONObject("index").getString("name");
            String id = jsonObject.getJSONObject("index").getString("id");
            JSONObject data = new JSONObject();
            data.put("title", index);
            data.put("id", id);
            JSONArray dimensionList = jsonObject.getJSONArray("list");
            // The "list" key is created only when the first dimension is copied. A metric whose
            // list is empty therefore has no "list" key in the output.
            dimensionList.stream().forEach(k -> {
                JSONObject dimension = (JSONObject) k;
                JSONObject dimensionCopy = new JSONObject();
                dimensionCopy.put("name", dimension.getString("name"));
                dimensionCopy.put("dimension_number", dimension.getString("dimension_number"));
                dimensionCopy.put("dimension_source", dimension.getString("dimension_source"));
                dimensionCopy.put("value", dimension.getJSONArray("value"));
                ((JSONArray) data.computeIfAbsent("list", c -> new JSONArray())).add(dimensionCopy);
            });
            indexList.add(data);
        }
        return indexList;
    }

    /**
     * @param staResult         归因分析和构成分析指标Map
     * @param dimensionTypeMap  所有指标维度类型
     * @param resultArray       所有指标参数
     * @param statisticsParam   有结构指标参数
     * @return  补充构成分析子类型后的Map
     */
    private JSONObject handleCompositionAnalysis(JSONObject staResult, JSONObject dimensionTypeMap, JSONArray resultArray
            , JSONObject statisticsParam) {
        log.info("<wf_cwzdfx>--executeAgent handleCompositionAnalysis staResult: {} , dimensionTypeMap: {} , resultArray: {} , statisticsParam: {}",
                staResult, dimensionTypeMap, resultArray, statisticsParam);
        // result receives the same value objects as staResult, so the subtype fields written below
        // also appear in staResult.
        JSONObject result = new JSONObject();
        Set<Map.Entry<String, Object>> entries = staResult.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            JSONObject value = (JSONObject) entry.getValue();
            result.put(key, value);
            String analysis_type = value.getString("analysis_type");
            // Only entries whose analysis_type is composition or comprehensive (matched ignoring
            // case) get a subtype. All other entries are copied as they are.
            if (!StringUtils.isEmpty(analysis_type) && (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equalsIgnoreCase(analysis_type) || AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equalsIgnoreCase(analysis_type))) {
                //构成分析维度
                JSONArray jsonArray = value.getJSONArray("statistics_dimension");
                // The initial "1" is always overwritten by one of the branches below.
                String type = "1";
                // With no statistics dimensions, the subtype is INDEX_DIMENSION. With several, it
                // is DIMENSION. With exactly one, it depends on that dimension's type in
                // dimensionTypeMap. For example, ["d1"] with {"d1":"2"} gives DIMENSION, while
                // {"d1":"1"} gives INDEX_DIMENSION.
                if (null != jsonArray && jsonArray.size() > 0) {
                    if (jsonArray.size() == 1) {
                        String dimensionNumber = jsonArray.getString(0);
                        String dimensionType = dimensionTypeMap.getString(dimensionNumber);
                        if ("1".equalsIgnoreCase(dimensionType)) {
                            type = CompositionAnalysisSubtypeEnum.INDEX_DIMENSION.getCode();
                        } else {
                            type = CompositionAnalysisSubtypeEnum.DIMENSION.getCode();
                        }
                    } else {
                        type = CompositionAnalysisSubtypeEnum.DIMENSION.getCode();
                    }
                } else {
                    type = CompositionAnalysisSubtypeEnum.INDEX_DIMENSION.getCode();
                }
                // For INDEX_DIMENSION, the entry of statisticsParam under the same metric key
                // supplies the optional dimensions. The chosen composition dimension must not
                // already be one of the metric's parameter dimensions.
                if (type.equals(CompositionAnalysisSubtypeEnum.INDEX_DIMENSION.getCode())) {
                    JSONObject statisticsParamObj = statisticsParam.getJSONObject(key);
                    //可选维度
                    JSONArray optionalDimensions = statisticsParamObj.getJSONArray("optionalDimensionNumberStr");
                    if (null != optionalDimensions && optionalDimensions.size() > 0) {
                        //取第一个未在维度参数中定义的可选维度
                        String dimension_composition = null;
                        // Only resultArray entries whose index.id equals the statistics key are
                        // checked. For example, with optional dimensions ["a","b"] and a parameter
                        // list that already uses "a", dimension_composition becomes "b".
                        for (Object obj : resultArray) {
                            JSONObject jsonObject = (JSONObject) obj;
                            JSONObject index = jsonObject.getJSONObject("index");
                            if (!key.equals(index.getString("id"))) {
                                continue;
                            }
                            JSONArray list = jsonObject.getJSONArray("list");
                            //维度参数中定义的维度
                            Set<String> dimensionNumbers = new HashSet<>(list.size());
                            for (Object o1 : list) {
                                JSONObject dimensionObj = (JSONObject) o1;
                                String dimensionNumber = dimensionObj.getString("dimension_number");
                                dimensionNumbers.add(dimensionNumber);
                            }
                            for (Object dimensionNumberObj : optionalDimensions) {
                                String dimensionNumber = dimensionNumberObj.toString();
                                if (!dimensionNumbers.contains(dimensionNumber)) {
                                    dimension_composition = dimensionNumber;
                                    break;
                                }
                            }
                            // The scan stops at the first matching metric that yields a free
                            // optional dimension.
                            if (!StringUtils.isEmpty(dimension_composition)) {
                                break;
                            }
                        }
                        if (!StringUtils.isEmpty(dimension_composition)) {
                            value.put("dimension_composition", dimension_composition);
                        } else {
                            // If every optional dimension is already used, or none are configured,
                            // the subtype falls back to INDEX and no dimension_composition is set.
                            type = CompositionAnalysisSubtypeEnum.INDEX.getCode();
                        }
                    } else {
                        type = CompositionAnalysisSubtypeEnum.INDEX.getCode();
                    }
                }
                // Every composition or comprehensive entry ends up with
                // composition_analysis_subtype. This is written into the shared value object.
                value.put("composition_analysis_subtype", type);
            }
        }
        log.info("<wf_cwzdfx>--executeAgent handleCompositionAnalysis result: {}", result);
        return result;
    }

    /**
     * 保存拉数据的参数
     *
     * @param number identifyType
     * @param runId  runId
     * @param params 输入参数
     */
    private void paramsSave(String number, String runId, Map<String, String> params) {
        // The same timestamp is used for the record's operatetime and the new row's
        // chatcreatetime.
        Date date = new Date();
        DynamicObject dynamicObject = ChatHistoryHelper.loadDyByIdentifyType(number);
        // If there is no history record for this identifyType, nothing is saved and no error is
        // raised.
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        dynamicObject.set("operatetime", date);
        DynamicObjectCollection chatRow = dynamicObject.getDynamicObjectCollection("entryentity");
        // A new entry row is appended to the existing chat rows. content_tag holds the whole input
        // map as JSON, tagged as a data query for this runId.
        DynamicObject chat = chatRow.addNew();
        chat.set("usertype", "user");
        chat.set("chatcreatetime", date);
        chat.set("content_tag", JSON.toJSONString(params));
        chat.set("msgtype", MsgTypeEnum.DATA_QUERY.getValue());
        chat.set("comment", "0");
        chat.set("runid", runId);
        log.info("wf_cwzdfx FecthIndexNewUtil paramsSave success");
        // The whole head record is saved, which persists the updated operatetime together with the
        // new row.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

}
