/*
 * Turns a language-model reply that names indicators and their dimension values into a
 * parameter-clarification form. Each value is resolved to concrete base-data members by exact
 * period-name matching, vector-repository similarity search, configured defaults or the previous
 * round's selection, and is then reconciled with the full list of enabled members. invokeAction
 * drives the flow: extract the bracketed JSON, normalize keys in handleGPTDimension, build one
 * form item per parameter row, merge items with identical selections in paramHandler, and expand
 * selections into per-indicator combinations in processIndexParam. Unsatisfied results are cached
 * under "IndexClear" plus the session id, and a confirmation card is sent to the chat. A
 * chain-of-thinking summary is sent on every successful parse.
 */
package kd.macc.iba.diagnosis.paramclear;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.diagnosis.cache.DiagnosisLocalCache;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfo;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfoDetail;
import kd.macc.iba.diagnosis.chat.ChatMsgSender;
import kd.macc.iba.diagnosis.chat.model.ChatHistoryDetail;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.helper.ChainThinkingHelper;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;
import kd.macc.iba.diagnosis.helper.IndexClearUtil;
import kd.macc.iba.diagnosis.helper.IndexTaskWorkflowHelper;
import kd.macc.iba.diagnosis.helper.OrgHelper;
import kd.macc.iba.diagnosis.indexclear.IndexExtractUtil;
import kd.macc.iba.diagnosis.msg.IndicatorAgentMsg;
import kd.macc.iba.diagnosis.utils.DateUtil;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.faf.bservice.perm.DataPermTypeEnum;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermission;
import kd.macc.iba.faf.bservice.perm.service.dto.UserDimMemPermission;
import kd.macc.iba.faf.util.PermissionUtil;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * 对参数结果进行向量和GPT清洗。
 **/
public class ParamVectorNewHandler implements IGPTAction {

    private static final Log log = LogFactory.getLog(ParamVectorNewHandler.class);

    /**
     * Every input arrives as a string. indexParamInfos is a JSON object keyed by indicator name,
     * indexInfos is a JSON array, and statisticsMap is a JSON object keyed by indicator id. The
     * returned map always carries isSatisfy and dimensionUrl. A successful parse adds
     * statisticsDimensionMap and dimensionParams. The parse-failure path instead fills
     * dimensionParams, or noDimensionParams, through handlerGptCallBackError.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
        log.info("action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));
        String indexParamInfoStr = inputParam.get("indexParamInfos");
        String type = inputParam.get("type");
        String userInput = inputParam.get("userInput");
        String chatSessionId = inputParam.get("chatSessionId");
        String identifyType = inputParam.get("identifyType");
        String runId = inputParam.get("runId");
        String followUp = inputParam.get("followUp");
        String indexInfoStr = inputParam.get("indexInfos");
        String statisticsMapStr = inputParam.get("statisticsMap");
        JSONObject statisticsMap = JSONObject.parseObject(statisticsMapStr);
        // 返回是否满足
        Map<String, String> resultMap = new HashMap<>(2);
        // The flag starts as false so that both early-return error paths report an unsatisfied
        // result unless handlerGptCallBackError overwrites it.
        resultMap.put("isSatisfy", String.valueOf(false));
        resultMap.put("dimensionUrl", "");
        JSONObject indexParamInfo = JSONObject.parseObject(indexParamInfoStr);
        List<JSONObject> indexInfos = JSONArray.parseArray(indexInfoStr, JSONObject.class);
        String gptResponseStr = inputParam.get("gptResult");
        // 对提取的指标和参数解析
        String result = IndexTaskWorkflowHelper.removeThinkInfo(gptResponseStr);
        log.info("wf_cwzdfx--参数澄清result={}", result);
        // After thinking text is stripped, only the span from the first '[' to the last ']' is
        // parsed. For example, the reply text ok [{"index":"A","parameter":[]}] done yields just
        // the array.
        int start = result.indexOf("[");
        int end = result.lastIndexOf("]");
        // If either bracket is missing, the reply is unusable, so a default empty-value form is
        // built for every indicator instead.
        if (start == -1 || end == -1) {
            log.error("wf_cwzdfx--GPT CallBack error");
            // GPT 异常处理
            handlerGptCallBackError(runId, indexParamInfo, action, identifyType, chatSessionId, resultMap);
            log.info("action: {}, result：{}", action, SerializationUtils.toJsonString(resultMap));
            return resultMap;
        }
        String substring = "";
        JSONArray gptResult = new JSONArray();
        try {
            substring = result.substring(start, end + 1);
            // A span that is bracketed but is not valid JSON takes the same default-form path as a
            // missing bracket.
            gptResult = JSONArray.parseArray(substring);
        } catch (Exception e) {
            // 解析异常
            log.error("wf_cwzdfx--GPT CallBack handler error ");
            handlerGptCallBackError(runId, indexParamInfo, action, identifyType, chatSessionId, resultMap);
            log.info("action: {}, result：{}", action, SerializationUtils.toJsonString(resultMap));
            return resultMap;
        }
        log.info("wf_cwzdfx--GPT Callback param data llmvalue prase, substring={}", substring);
        // 获取缓存的上一次执行结果
        JSONArray clearResult = IndexExtractUtil.getChatClearResult(identifyType, chatSessionId, followUp);
        // 上次结果处理
        if (Objects.isNull(clearResult)) {
            clearResult = new JSONArray();
        }
        // Reshapes the previous round into {indicatorId: {dimensionNumber: JSON string of id set},
        // "dimension": {id: name}}. paramNullToAddClearValue uses it to refill values the model
        // left empty.
        JSONObject clearResultJson = clearResultParamHandlerNew(clearResult);
        log.info("wf_cwzdfx--上一次澄清结果整合：{}", clearResultJson);
        // 参数解析
        // 初始化返回参数
        Map<String, String> allDimensionMap = new HashMap<>(1);
        // 时间记录
        StopWatch sw = new StopWatch(ResManager.loadKDString("耗时统计", "IndexQueryUtil_24", "macc-iba-business"));
        sw.start();
        JSONArray indexDimensionParams = new JSONArray();
        JSONObject indexDimensionMap = new JSONObject();
        // Each reply entry is matched to indexParamInfo by its "index" name. Names that are not
        // present there are skipped without producing a form item.
        for (int j = 0; j < gptResult.size(); j++) {
            JSONObject gptIndex = (JSONObject) gptResult.get(j);
            String indexName = gptIndex.getString("index");
            JSONObject index = indexParamInfo.getJSONObject(indexName);
            if (!Objects.isNull(index)) {
                String titleId = index.getString("id");
                // staResult may be null. When present, its statistics_dimension array lists
                // dimension keys that are kept out of the form. Period keys in that list go to
                // statisticsDimension, and other keys in it are dropped.
                JSONObject staResult = statisticsMap.getJSONObject(titleId);
                Map<String, String> dimensionNameMap = (Map<String, String>) index.get("dimensionNameMap");
                JSONObject dimensionTypeMap = index.getJSONObject("dimensionTypeMap");
                JSONObject dimensionMap = index.getJSONObject("dimensionMap");
                JSONObject originalDimensionMap = index.getJSONObject("originalDimensionMap");
                // After normalization every row is keyed by dimension number and contains every
                // dimension in dimensionMap. Missing ones hold "" or an empty array.
                handleGPTDimension(gptIndex, dimensionNameMap, dimensionTypeMap, dimensionMap);
                JSONArray llmParameters = gptIndex.getJSONArray("parameter");
                log.info("wf_cwzdfx--处理参数澄清后参数：{}", llmParameters);
                String periodKey = getPeriodKey(dimensionTypeMap, originalDimensionMap);
                // When the model returned no rows, one item is built that lists default options
                // for every dimension of the indicator.
                if (llmParameters.isEmpty()) {
                    llmParametersIsEmpty(indexDimensionParams, index, periodKey);
                } else {
                    JSONArray statisticsDimension = new JSONArray();
                    // Each parameter row becomes its own form item with the indicator's title. Two
                    // rows for one indicator therefore produce two items, which paramHandler may
                    // later merge or keep apart. statisticsDimension accumulates across all rows
                    // and is stored once per indicator.
                    for (Object llmParameter : llmParameters) {
                        JSONArray items = new JSONArray();
                        JSONObject v1 = (JSONObject) llmParameter;
                        Set<String> strings = v1.keySet();
                        for (String key : strings) {
                            String value = v1.getString(key);
                            // An empty string, the text "[]" and the text "null" all count as no
                            // value. This includes the placeholders that handleGPTDimension
                            // inserted for dimensions the model omitted.
                            if (StringUtils.isEmpty(value) || "[]".equals(value) || "null".equals(value)) {
                                paramNullToAddClearValue(statisticsDimension, allDimensionMap, index, dimensionTypeMap, key, items, clearResultJson, staResult);
                                continue;
                            }
                            paramNotNull(statisticsDimension, allDimensionMap, index, dimensionTypeMap, key, value, items, staResult);
                        }
                        // 必填维度要排在前面
                        List<JSONObject> requiredList = items.stream().filter(e -> ((JSONObject) e).getBoolean("required")).map(v -> (JSONObject) v).collect(Collectors.toList());
                        List<JSONObject> noRequiredList = items.stream().filter(e -> !((JSONObject) e).getBoolean("required")).map(v -> (JSONObject) v).collect(Collectors.toList());
                        JSONObject item = new JSONObject();
                        requiredList.addAll(noRequiredList);
                        item.put("list", requiredList);
                        item.put("periodKey", periodKey);
                        item.put("title", index.getString("name"));
                        // A random id is generated per item, so identical rows still get distinct
                        // item ids.
                        item.put("id", UUID.randomUUID().toString());
                        indexDimensionParams.add(item);
                    }
                    indexDimensionMap.put(titleId, statisticsDimension);
                }
            }
        }
        resultMap.put("statisticsDimensionMap", indexDimensionMap.toJSONString());
        log.info("wf_cwzdfx--参数处理，向量检索{}", sw);
        // This is a deep copy with the nested option lists removed, used only for the log line.
        // indexDimensionParams itself is not changed.
        JSONArray p = JSONArray.parseArray(JSON.toJSONString(indexDimensionParams));
        p.forEach(e -> ((JSONObject) e).getJSONArray("list").forEach(v -> ((JSONObject) v).remove("list")));
        log.info("wf_cwzdfx--参数个数{}, indexDimensionParams: {}", indexDimensionParams.size(), p);
        // indexDimensionParams 待清洗，整合 输出最终的param列表
        JSONObject paramClearResult = this.paramHandler(indexDimensionParams);
        // 增加参数缓存
        StringBuilder stringBuilder = new StringBuilder(type);
        stringBuilder.append(';').append(chatSessionId).append(';').append("").append(';').append(runId).append(';').append(userInput);
        paramClearResult.getJSONObject("content").put("cachekey", stringBuilder);
        //  返回前端展示结果
        boolean isSatisfy = paramClearResult.containsKey("isSatisfy") && paramClearResult.getBoolean("isSatisfy");
        resultMap.put("isSatisfy", String.valueOf(isSatisfy));
        // 缓存参数信息，用于取消执行后重新获取结果。
        JSONArray jsonArray = processIndexParam(paramClearResult, chatSessionId, indexInfos);
        if (!isSatisfy) {
            DiagnosisLocalCache.put("IndexClear" + chatSessionId, indexInfos);
        }
        resultMap.put("dimensionParams", jsonArray.toJSONString());
        // 发送指标卡片参数结果
        sendChainThinkingAgentMsg(runId, isSatisfy, chatSessionId, paramClearResult);
        if (!isSatisfy) {
            // 发送参数确认卡片
            sendParamConfirm(identifyType, paramClearResult, runId, chatSessionId);
        }
        log.info("action: {}, result：{}", action, SerializationUtils.toJsonString(resultMap));
        return resultMap;
    }

    /**
     * Narrows each entry's option list to the members the current user may see in the agent
     * index's analysis system. Undefined permissions leave the list as is. SUMMARY permission
     * empties it. MEMBER_ONLY and MEMBER_AND_SUMMARY keep ids found in the "in" set when that set
     * is non-empty, or otherwise drop ids found in the non-empty "notIn" set. The filtered list
     * follows the order of a HashMap of ids, not the original order, and duplicate ids keep the
     * last occurrence.
     */
    private List<JSONObject> buildPermissionParams(String agentIndexId, List<JSONObject> requiredList) {
        // userid
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject agentIndex = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(agentIndexId), "iba_agentindex");
        long anaSystemId = agentIndex.getLong("anasystem_id");
        // 用户权限信息
        UserDimMemPermission allDimPermission = PermissionUtil.getAllDimPermission(currUserId, anaSystemId);
        // When the user has no permission configuration, every option is allowed, so the list is
        // returned unchanged.
        if (allDimPermission.getUndefine() == Boolean.TRUE) {
            // 条件无权限配置则默认全部允许
            return requiredList;
        }
        Map<String, DimMemPermission> permissions = allDimPermission.getPermissions();
        // This is called before the in and notIn sets are read, and those sets are compared below
        // against string ids taken from the option entries.
        allDimPermission.setAllMemberToString();
        for (JSONObject jsonObject : requiredList) {
            String dimensionNumber = jsonObject.getString("dimensionNumber");
            DimMemPermission dimMemPermission = permissions.get(dimensionNumber);
            JSONArray list = jsonObject.getJSONArray("list");
            if (dimMemPermission != null && DataPermTypeEnum.SUMMARY.getCode().equals(dimMemPermission.getDpt())) {
                // 汇总
                list.clear();
                continue;
            }
            if (dimMemPermission != null && (DataPermTypeEnum.MEMBER_ONLY.getCode().equals(dimMemPermission.getDpt())
                    || DataPermTypeEnum.MEMBER_AND_SUMMARY.getCode().equals(dimMemPermission.getDpt()))) {
                Set<Object> in = dimMemPermission.getIn();
                Set<Object> notIn = dimMemPermission.getNotIn();
                // Keys options by their id so that membership tests against the permission sets
                // work on ids. When two options share an id, the later one wins.
                Map<String, Object> collect = list.stream().collect(Collectors.toMap(x -> ((JSONObject) x).getString("id"), Function.identity(), (oldData, newData) -> newData));
                if (in != null && !in.isEmpty()) {
                    //有id in的情况，按照id过滤
                    List<Object> permissionList = collect.entrySet().stream()
                            .filter(x -> in.contains(x.getKey())).map(Map.Entry::getValue).collect(Collectors.toList());
                    //重新设置list
                    jsonObject.put("list", new JSONArray(permissionList));
                    continue;
                }
                if (notIn != null && !notIn.isEmpty()) {
                    //有id not in的情况，按照id过滤
                    List<Object> permissionList = collect.entrySet().stream()
                            .filter(x -> !notIn.contains(x.getKey())).map(Map.Entry::getValue).collect(Collectors.toList());
                    //重新设置list
                    jsonObject.put("list", new JSONArray(permissionList));
                }
            }
        }
        return requiredList;
    }

    /**
     * Used when the model returned no rows for an indicator. The dimension entries in the list of
     * the object from buildSingleEmptyParams become the entries of this item's list. The list
     * stays empty when the indicator has no dimensions.
     */
    private void llmParametersIsEmpty(JSONArray indexDimensionParams, JSONObject index, String periodKey) {
        JSONArray itemList = new JSONArray();
        JSONObject param = buildSingleEmptyParams(index);
        if (null != param && param.size() > 0) {
            itemList.addAll(param.getJSONArray("list"));
        }
        JSONObject item = new JSONObject();
        item.put("list", itemList);
        item.put("periodKey", periodKey);
        item.put("title", index.getString("name"));
        item.put("id", UUID.randomUUID().toString());
        indexDimensionParams.add(item);
    }

    /**
     * Fills a dimension the model left empty. If the previous round had no selection for this
     * indicator id and key, it resolves with an empty value. Otherwise a period is re-resolved by
     * name, while any other dimension reuses the previous member ids as a preselection.
     */
    private void paramNullToAddClearValue(JSONArray statisticsDimension, Map<String, String> allDimensionMap, JSONObject index, JSONObject dimensionTypeMap, String key, JSONArray items, JSONObject clearResultJson, JSONObject staResult) {
        String dimensionType = dimensionTypeMap.getString(key);
        String indexId = index.getString("id");
        // The previous selection is stored as a JSON string of ids. getJSONArray parses that
        // string back into an array when it is read by key below.
        JSONObject clearResult = clearResultJson.getJSONObject(indexId);
        JSONObject dimension = clearResultJson.getJSONObject("dimension");
        // 若上一次没有澄清结果
        if (Objects.isNull(clearResult) || CollectionUtils.isEmpty(clearResult.getJSONArray(key))) {
            // An empty value routes period dimensions to returnEmptyValueParam through
            // periodHandler, and other dimensions to vectorParam's empty-value branch.
            paramNotNull(statisticsDimension, allDimensionMap, index, dimensionTypeMap, key, "", items, staResult);
        } else {
            // 若上一次维度参数是期间，则按期间名称重新解析
            JSONArray jsonArray = clearResult.getJSONArray(key);
            // Period ids are turned back into names because periodHandler matches by name. For
            // example, ids ["101","102"] with dimension names {"101":"P1","102":"P2"} are passed
            // on as the text ["P1","P2"].
            if ("1".equals(dimensionType)) {
                JSONArray periodKey = new JSONArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    String id = jsonArray.getString(i);
                    String name = dimension.getString(id);
                    periodKey.add(name);
                }
                paramNotNull(statisticsDimension, allDimensionMap, index, dimensionTypeMap, key, periodKey.toJSONString(), items, staResult);
            } else {
                // Non-period statistics dimensions are omitted from the form entirely when
                // refilled from the previous round.
                if (null != staResult && staResult.getJSONArray("statistics_dimension").contains(key)) {
                    return;
                }
                JSONObject dimensionMap = index.getJSONObject("originalDimensionMap");
                String dimensionSource = dimensionMap.getString(key);
                JSONObject emptyValueParam = returnEmptyValueParam(index, key, dimensionSource);
                JSONArray list = emptyValueParam.getJSONArray("list");
                // 将上一次的值放进去
                List<Object> collect = list.stream()
                        .filter(v -> !jsonArray.contains(((JSONObject) v).getString("id")))
                        .collect(Collectors.toList());

                list = new JSONArray(collect);
                JSONArray values = new JSONArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    String id = jsonArray.getString(i);
                    JSONObject value = new JSONObject();
                    value.put("id", id);
                    value.put("serialNumber", UUID.randomUUID().toString());
                    value.put("name", dimension.getString(id));
                    // 最前面显示
                    list.add(0, value);
                    JSONObject clone = value.clone();
                    values.add(clone);
                }
                emptyValueParam.put("value", values);
                emptyValueParam.put("list", list);
                // A preselection carried over from the previous round is always marked
                // unsatisfied, so the user must confirm it.
                emptyValueParam.put("isSatisfy", false);
                items.add(emptyValueParam);
            }
        }
    }

    /**
     * Resolves one dimension value into a form entry, using allDimensionMap as a memo keyed by key
     * plus value. For example, key "org" with value "Alpha" uses the memo key orgAlpha. The memo
     * stores JSON text and is reparsed on every hit, so each item gets its own object and later
     * edits do not leak between items.
     */
    private void paramNotNull(JSONArray statisticsDimension, Map<String, String> allDimensionMap, JSONObject index, JSONObject dimensionTypeMap, String key, String value, JSONArray items, JSONObject staResult) {
        String mapKey = key + value;
        String dimensionType = dimensionTypeMap.getString(key);
        JSONObject paramObj;
        if (DimensionNecessityEnum.PERIOD.getCode().equals(dimensionType)) {
            if (allDimensionMap.containsKey(mapKey)) {
                String paramStr = allDimensionMap.get(mapKey);
                paramObj = JSONObject.parseObject(paramStr);
            } else {
                paramObj = periodHandler(index, key, value);
                allDimensionMap.put(mapKey, paramObj.toJSONString());
            }
            // A period listed as a statistics dimension is routed to statisticsDimension instead
            // of the form. Its memo entry is still recorded first.
            if (null != staResult && staResult.getJSONArray("statistics_dimension").contains(key)) {
                handlerStatisticsDimension(statisticsDimension, paramObj.toJSONString());
                return;
            }
        } else {
            if (allDimensionMap.containsKey(mapKey)) {
                String paramStr = allDimensionMap.get(mapKey);
                paramObj = JSONObject.parseObject(paramStr);
            } else {
                // Non-period values take two steps: repository similarity search, then
                // reconciliation with the enabled member list. Only the reconciled result is
                // memoized.
                paramObj = vectorParam(index, key, value);
                paramObj = vectorMatchParam(index, paramObj, key, value);
                allDimensionMap.put(mapKey, paramObj.toJSONString());
            }
            // A non-period statistics dimension is resolved and memoized but is added neither to
            // the form nor to statisticsDimension.
            if (null != staResult && staResult.getJSONArray("statistics_dimension").contains(key)) {
                return;
            }
        }
        items.add(paramObj);

    }

    /**
     * Produces the statistics form of an entry: the option list is dropped, and dimensionNumber
     * and dimensionSource are renamed to dimension_number and dimension_source. The text is parsed
     * twice so the original keys can still be read after they are removed from the copy.
     */
    private void handlerStatisticsDimension(JSONArray statisticsDimension, String paramStr) {
        JSONObject paramObjClone = JSONObject.parseObject(paramStr);
        JSONObject paramObj = JSONObject.parseObject(paramStr);
        paramObjClone.remove("list");
        paramObjClone.remove("dimensionNumber");
        paramObjClone.remove("dimensionSource");
        paramObjClone.put("dimension_number", paramObj.get("dimensionNumber"));
        paramObjClone.put("dimension_source", paramObj.get("dimensionSource"));
        statisticsDimension.add(paramObjClone);
    }

    /**
     * Picks the period dimension key. It returns "period" when no dimension has type "1".
     * Otherwise it returns the first type-"1" key whose source is iba_analysisperiod, or else the
     * last type-"1" key visited in key iteration order. For example, types {a:"1", b:"1"} with
     * sources {a:"x", b:"iba_analysisperiod"} give b.
     */
    private String getPeriodKey(JSONObject dimensionTypeMap, JSONObject dimensionMap) {
        // 判断下有没有期间维度
        String periodKey = "period";
        for (String key : dimensionTypeMap.keySet()) {
            if (!"1".equals(dimensionTypeMap.getString(key))) {
                continue;
            }
            periodKey = key;
            boolean flag = "iba_analysisperiod".equals(dimensionMap.getString(key));
            if (flag) {
                break;
            }
        }
        return periodKey;
    }

    /**
     * Fallback used when the reply cannot be parsed. Every indicator gets a default-option item,
     * and indicators without dimensions are collected separately. With no dimensioned indicators
     * the result is reported as satisfied with empty dimensionParams. Otherwise isSatisfy stays
     * false, a confirmation card is sent, and dimensionParams holds the whole merged result
     * wrapped in a one-element array.
     */
    private void handlerGptCallBackError(String runId, JSONObject indexParamInfo, String action, String identifyType, String chatSessionId, Map<String, String> returnMap) {
        JSONArray indexNoDimensionParams = new JSONArray();
        JSONArray dimensionParams = buildEmptyParams(indexParamInfo, indexNoDimensionParams);
        // The list is empty only when buildSingleEmptyParams returned null for every indicator,
        // meaning each one lacks a dimensionMap or a dimensionList.
        if (dimensionParams.isEmpty()) {
            returnMap.put("isSatisfy", String.valueOf(true));
            returnMap.put("dimensionParams", JSON.toJSONString(new JSONArray()));
            returnMap.put("noDimensionParams", JSON.toJSONString(indexNoDimensionParams));
            return;
        }
        JSONObject paramClearResult = this.paramHandler(dimensionParams);
        // 发出 确认询问 消息
        sendParamConfirm(identifyType, paramClearResult, runId, chatSessionId);
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(paramClearResult);
        returnMap.put("dimensionParams", JSON.toJSONString(jsonArray));
    }

    /**
     * 将GPT返回的参数key统一映射为维度编码，未返回的维度补空值
     */
    private void handleGPTDimension(JSONObject gptIndex, Map<String, String> dimensionNameMap, JSONObject dimensionTypeMap, JSONObject dimensionMap) {
        // A row list missing from the reply becomes an empty array, which invokeAction then treats
        // as no rows and fills with default options.
        JSONArray parameter = gptIndex.getJSONArray("parameter");
        if (Objects.isNull(parameter)) {
            gptIndex.put("parameter", new JSONArray());
            return;
        }
        // Builds lookup tables from every dimension number in dimensionMap: name to number,
        // "number(name)" to number and "name(number)" to number. For example, number "org" named
        // "Org" accepts the keys org, Org, Org(org) and org(Org). When two dimensions share a
        // name, the one visited later wins.
        Map<String, String> nameNumberMap = new HashMap<>(dimensionMap.size());
        Map<String, String> nameAndNumberMap = new HashMap<>(dimensionMap.size());
        Map<String, String> numberAndNameMap = new HashMap<>(dimensionMap.size());
        dimensionMap.keySet().forEach(k1 -> {
            nameNumberMap.put(dimensionNameMap.get(k1), k1);
            numberAndNameMap.put(k1 + "(" + dimensionNameMap.get(k1) + ")", k1);
            nameAndNumberMap.put(dimensionNameMap.get(k1) + "(" + k1 + ")", k1);
        });
        JSONArray parameterCopy = new JSONArray();
        for (Object param : parameter) {
            // 保证维度编码为key
            JSONObject copy = new JSONObject();
            JSONObject v1 = (JSONObject) param;
            // Keys that match none of the accepted forms are dropped. If a row uses two forms for
            // the same dimension, the value read later overwrites the earlier one.
            for (String k : v1.keySet()) {
                Object value = v1.get(k);
                // 维度编码直接匹配
                if (dimensionNameMap.containsKey(k)) {
                    // 统一格式为 维度:value
                    copy.put(k, value);
                }
                // 维度名称
                if (nameNumberMap.containsKey(k)) {
                    copy.put(nameNumberMap.get(k), value);
                }
                // 维度名(维度编码)
                if (nameAndNumberMap.containsKey(k)) {
                    copy.put(nameAndNumberMap.get(k), value);
                }
                // 维度编码(维度名)
                if (numberAndNameMap.containsKey(k)) {
                    copy.put(numberAndNameMap.get(k), value);
                }
            }
            // Dimensions the model omitted are filled so that every row covers every dimension.
            // The empty array or "" placeholders later read as no value and trigger the refill
            // from the previous round.
            for (Map.Entry<String, Object> entries : dimensionMap.entrySet()) {
                String dimension = entries.getKey();
                if (copy.containsKey(dimension)) {
                    continue;
                }
                // 未返回的维度：期间置为空数组，其它置为空字符串
                copy.put(dimension, "1".equals(dimensionTypeMap.getString(dimension)) ? new JSONArray() : "");
            }
            // A row is discarded only when it ends up with no keys at all, which requires
            // dimensionMap to be empty and no key to have matched.
            if (!copy.isEmpty()) {
                parameterCopy.add(copy);
            }
        }
        gptIndex.put("parameter", parameterCopy);
    }

    /**
     * Flattens the previous round's result into per-indicator id sets plus one shared id-to-name
     * map. For example,
     * [{"id":"I1","list":[{"dimension_number":"org","value":[{"id":"5","name":"A"}]}]}] becomes
     * {"I1":{"org":"[\"5\"]"},"dimension":{"5":"A"}}. Repeated entries for the same indicator and
     * dimension merge their ids into one set.
     */
    private JSONObject clearResultParamHandlerNew(JSONArray clearResult) {
        // indexParamInfo 结构体 {"指标id": {"维度编码": 值id集合}}
        JSONObject indexParamInfo = new JSONObject();
        if (CollectionUtils.isEmpty(clearResult)) {
            return indexParamInfo;
        }
        // dimension {"id":"名称"}
        JSONObject dimension = new JSONObject();
        for (int i = 0; i < clearResult.size(); i++) {
            JSONObject jsonObject = clearResult.getJSONObject(i);
            String id = jsonObject.getString("id");
            JSONObject indexValueJSONObj = indexParamInfo.getJSONObject(id);
            if (Objects.isNull(indexValueJSONObj)) {
                indexValueJSONObj = new JSONObject();
            }
            JSONArray list = jsonObject.getJSONArray("list");
            if (!CollectionUtils.isEmpty(list)) {
                for (int j = 0; j < list.size(); j++) {
                    JSONObject jsonObject1 = list.getJSONObject(j);
                    String dimension_number = jsonObject1.getString("dimension_number");
                    String string = indexValueJSONObj.getString(dimension_number);
                    Set<String> dimensionValueIds = new HashSet<>(8);
                    if (StringUtils.isNotEmpty(string)) {
                        // The previously stored set is deserialized so that ids from a later entry
                        // for the same dimension are added to it rather than replacing it.
                        dimensionValueIds = SerializationUtils.fromJsonString(string, Set.class);
                    }
                    JSONArray value = jsonObject1.getJSONArray("value");
                    if (!CollectionUtils.isEmpty(value)) {
                        for (int k = 0; k < value.size(); k++) {
                            JSONObject jsonObject2 = value.getJSONObject(k);
                            String dimensionName = jsonObject2.getString("name");
                            String dimensionId = jsonObject2.getString("id");
                            dimension.put(dimensionId, dimensionName);
                            dimensionValueIds.add(dimensionId);
                        }
                    }
                    indexValueJSONObj.put(dimension_number, SerializationUtils.toJsonString(dimensionValueIds));
                }
            }
            indexParamInfo.put(id, indexValueJSONObj);
        }
        indexParamInfo.put("dimension", dimension);
        return indexParamInfo;
    }

    /*
     * 发送参数确认卡片并缓存聊天记录
     */
    private static void sendParamConfirm(String identifyType, JSONObject paramClear, String runId, String chatSessionId) {
        // Round-trips the result into IndicatorAgentMsg and sends it as a one-element list. The
        // same content is then cached as a DIMENSION_CLARIFY chat detail under runId, so chat
        // history reflects the card.
        IndicatorAgentMsg msg = JSON.parseObject(paramClear.toJSONString(), IndicatorAgentMsg.class);
        String content = JSON.toJSONString(Collections.singletonList(msg));
        ChatMsgSender.sendMsg(chatSessionId, content);
        ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot", content, runId, MsgTypeEnum.DIMENSION_CLARIFY);
        ChatCacheHelper.cacheChatDetail(runId, chatDetail);
    }

    /**
     * Builds the query-condition thinking summary. Items are grouped by title without regard to
     * case, and each group keeps a map from parameter name to display text, with values joined by
     * "、" and "-" for none. A later item with the same title unions its values into the earlier
     * map, skipping iba_analysisperiod entries and entries without values. For example, org "A"
     * then org "B" give "A、B" in set order.
     */
    private void sendChainThinkingAgentMsg(String runId, boolean isSatisfy, String chatSessionId, JSONObject paramClearResult) {
        List<JSONObject> paramInfos = paramClearResult.getJSONObject("content").getJSONArray("items").stream().map(v -> ((JSONObject) v)).collect(Collectors.toList());
        JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(paramInfos));
        jsonArray.stream().forEach(e -> ((JSONObject) e).getJSONArray("list").stream().forEach(v -> ((JSONObject) v).remove("list")));
        log.info("wf_cwzdfx--sendChainThinkingAgentMsg indexList {}", jsonArray);
        List<Map<String, String>> indexs = new ArrayList<>(jsonArray.size());
        jsonArray.forEach(v -> {
            Map<String, String> index = new HashMap<>(8);
            JSONObject v1 = (JSONObject) v;
            String title = v1.getString("title");
            boolean flag = false;
            for (Map<String, String> indexInMap : indexs) {
                if (title.equalsIgnoreCase(indexInMap.get("indexName"))) {
                    index = indexInMap;
                    flag = true;
                    break;
                }
            }
            JSONArray paramList = ((JSONObject) v).getJSONArray("list");
            String paramStr = "";
            index.put("indexName", title);
            // An item with an empty list leaves paramStr empty, and that empty text is still
            // written to params at the end of this step.
            if (CollectionUtils.isNotEmpty(paramList)) {
                if (flag) {
                    JSONObject paramsObj = JSONObject.parseObject(index.get("params"));
                    for (Object c : paramList) {
                        JSONObject c1 = (JSONObject) c;
                        String dimensionSource = c1.getString("dimensionSource");
                        if ("iba_analysisperiod".equals(dimensionSource)) {
                            continue;
                        }
                        String name = c1.getString("name");
                        String initValue = paramsObj.getString(name);
                        Set<String> oldValues = new HashSet<>(8);
                        // "-" is the placeholder for no value, so it is not split into old values
                        // that would be merged.
                        if (StringUtils.isNotEmpty(initValue) && !"-".equals(initValue)) {
                            oldValues = Arrays.stream(initValue.split("、")).collect(Collectors.toSet());
                        }
                        String value = "-";
                        JSONArray values = c1.getJSONArray("value");
                        if (CollectionUtils.isEmpty(values)) {
                            continue;
                        }
                        List<String> newValues = values.stream().map(b -> ((JSONObject) b).getString("name")).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(oldValues)) {
                            oldValues.addAll(newValues);
                            value = String.join("、", oldValues);
                        } else {
                            value = String.join("、", newValues);
                        }
                        paramsObj.put(name, value);
                    }
                    paramStr = JSONObject.toJSONString(paramsObj);
                } else {
                    Map<String, String> paramMap = new HashMap<>(8);
                    paramList.forEach(c -> {
                        JSONObject c1 = (JSONObject) c;
                        String name = c1.getString("name");
                        String value = "-";
                        JSONArray values = c1.getJSONArray("value");
                        if (CollectionUtils.isNotEmpty(values)) {
                            value = values.stream().map(b -> ((JSONObject) b).getString("name")).collect(Collectors.joining("、"));
                        }
                        paramMap.put(name, value);
                    });
                    paramStr = JSONObject.toJSONString(paramMap);
                }

            }
            index.put("params", paramStr);
            if (!flag) {
                indexs.add(index);
            }
        });
        log.info("sendChainThinkingAgentMsg indexs {}", indexs);
        ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.QUERY_CONDITION);
        // The summary is marked finished only when the result is unsatisfied.
        if (!isSatisfy) {
            thinkInfo.setFinished(true);
        }
        int indexSize = indexs.size();
        for (int i = 0; i < indexSize; i++) {
            Map<String, String> index = indexs.get(i);
            ChainThinkInfoDetail detail = new ChainThinkInfoDetail("指标：", index.get("indexName"));
            thinkInfo.getDetails().add(detail);
            String params = index.get("params");
            if (StringUtils.isNotEmpty(params)) {
                JSONObject paramsObj = JSONObject.parseObject(params);
                int j = 1;
                for (String keyStr : paramsObj.keySet()) {
                    detail = new ChainThinkInfoDetail(keyStr + "：", paramsObj.getString(keyStr));
                    // A separator line goes under the last parameter of each indicator except the
                    // final one. With three indicators, the first two get a line under their last
                    // parameter.
                    if (indexSize > 1 && i != (indexSize - 1) && j == paramsObj.keySet().size()) {
                        detail.setShowLine(true);
                    }
                    thinkInfo.getDetails().add(detail);
                    j++;
                }
            }
        }
        // 发送
        ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId, runId, thinkInfo);
    }


    /**
     * 指标以及指标参数无语义时构造的默认结构体
     */
    private JSONArray buildEmptyParams(JSONObject indexParamInfo, JSONArray indexNoDimensionParams) {
        JSONArray indexs = new JSONArray();
        Set<Map.Entry<String, Object>> entries = indexParamInfo.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            JSONObject index = (JSONObject) entry.getValue();
            JSONObject param = buildSingleEmptyParams(index);
            if (null == param) {
                indexNoDimensionParams.add(getNoDimensionIndexs(index));
                continue;
            }
            indexs.add(param);
        }
        return indexs;
    }

    /**
     * Returns null when the indicator has no dimensionMap or an empty dimensionList. Otherwise it
     * returns an item carrying the indicator's own id rather than a random one. dimensionList is
     * walked from the end, so the options appear in reverse order, and dimensions without a source
     * in dimensionMap are skipped.
     */
    private JSONObject buildSingleEmptyParams(JSONObject index) {
        JSONArray itemList = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("title", index.getString("name"));
        item.put("id", index.getString("id"));
        JSONObject dimensionTypeMap = index.getJSONObject("dimensionTypeMap");
        JSONObject dimensionMap = index.getJSONObject("dimensionMap");
        JSONObject originalDimensionMap = index.getJSONObject("originalDimensionMap");
        item.put("periodKey", getPeriodKey(dimensionTypeMap, originalDimensionMap));
        JSONArray dimensionList = index.getJSONArray("dimensionList");
        if (!Objects.isNull(dimensionMap) && !CollectionUtils.isEmpty(dimensionList)) {
            JSONObject dimensionNameMap = index.getJSONObject("dimensionNameMap");
            for (int i = dimensionList.size() - 1; i > -1; i--) {
                String paramNumber = (String) dimensionList.get(i);
                log.info("wf_cwzdfx--维度" + paramNumber + "输入为空");
                String dimensionSource = dimensionMap.getString(paramNumber);
                if (StringUtils.isEmpty(dimensionSource)) {
                    continue;
                }
                JSONObject paramObj = this.returnEmptyValueParam(index, paramNumber, dimensionSource);
                paramObj.put("name", dimensionNameMap.get(paramNumber));
                itemList.add(paramObj);
            }
            item.put("list", itemList);
            return item;
        }
        return null;
    }

    private JSONObject getNoDimensionIndexs(JSONObject index) {
        JSONObject obj = new JSONObject();
        // Operation type "2" is written as is. The list always holds one entry with an empty
        // "item" array.
        obj.put("operateType", "2");
        JSONObject indexObj = new JSONObject();
        indexObj.put("name", index.getString("name"));
        indexObj.put("id", index.getString("id"));
        obj.put("index", indexObj);
        JSONArray list = new JSONArray();
        JSONObject itemObj = new JSONObject();
        itemObj.put("item", new JSONArray());
        list.add(itemObj);
        obj.put("list", list);
        return obj;
    }


    /**
     * @description 返回默认值的参数结构
     */
    private JSONObject returnEmptyValueParam(JSONObject index, String paramNumber, String dimensionSource) {
        // Loads every enabled member of the dimension source as options. A source containing
        // "assistantsource" is treated as comma-separated assistant-data group ids: for example,
        // assistantsource12,34 queries bos_assistantdata_detail for groups 12 and 34, and a
        // non-numeric part makes Long.parseLong throw. Any other source is queried as an entity by
        // number.
        log.info("wf_cwzdfx--维度" + paramNumber + "输入为空");
        JSONObject dimensionMap = index.getJSONObject("dimensionMap");
        JSONObject dimensionNameMap = index.getJSONObject("dimensionNameMap");
        JSONArray optionalDimensions = index.getJSONArray("optionalDimensionNumber");
        JSONObject dimensionTypeMap = index.getJSONObject("dimensionTypeMap");
        String dimensionType = dimensionTypeMap.getString(paramNumber);
        JSONArray list = new JSONArray();
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("enable", "=", "1"));
        List<DynamicObject> basedataDyList = new ArrayList<>(2000);
        List<DynamicObject> listedCompany = new ArrayList<>(2000);
        if ((dimensionSource.contains(("assistantsource")))) {
            String assistantsource = dimensionSource.replace("assistantsource", "");
            String[] split = assistantsource.split(",");
            List<Long> groups = Arrays.stream(split).map(Long::parseLong).collect(Collectors.toList());
            qFilters.add(new QFilter("group", "in", groups));
            DynamicObjectCollection bosAssistantdataDetails = QueryServiceHelper.query("bos_assistantdata_detail", "id,name", qFilters.toArray(new QFilter[]{}));
            basedataDyList.addAll(bosAssistantdataDetails);
        } else {
            AppParam param = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), RequestContext.get().getOrgId());
            boolean whetherlistedcom = (boolean) Optional.ofNullable(SystemParamServiceHelper.loadAppParameterFromCache(param, "whetherlistedcom")).orElse(false);
            // For org-type dimensions with the app parameter whetherlistedcom on, listed-company
            // rows are also loaded and merged after the base rows.
            if (DimensionNecessityEnum.ORG.getCode().equals(dimensionType) && whetherlistedcom) {
                listedCompany = QueryServiceHelper.query("iba_listed_company", "id,name,bosorg.id", qFilters.toArray(new QFilter[]{}));
            }
            // Period options are limited to periods whose end date is on or before the second
            // element returned by DateUtil.getYearBounds for now and 1.
            if (DimensionNecessityEnum.PERIOD.getCode().equals(dimensionType)) {
                Date endDate = DateUtil.getYearBounds(new Date(), 1)[1];
                QFilter qFilter = new QFilter("enddate", "<=", endDate);
                qFilters.add(qFilter);
            }
            List<DynamicObject> dyList = QueryServiceHelper.query(dimensionSource, "id,name", qFilters.toArray(new QFilter[]{}));
            basedataDyList.addAll(dyList);
        }
        // 去除无name数据
        List<String> ids = new ArrayList<>(basedataDyList.size());
        for (DynamicObject dynamicObject : basedataDyList) {
            JSONObject jsonObject = new JSONObject();
            String id = String.valueOf(dynamicObject.getLong("id"));
            jsonObject.put("id", id);
            jsonObject.put("serialNumber", UUID.randomUUID().toString());
            String name = dynamicObject.getString("name");
            if (StringUtils.isEmpty(name)) {
                log.warn("基础资料/辅助资料[{}], id为[{}]的name字段值为空", dimensionSource, id);
                continue;
            }
            jsonObject.put("name", name);
            list.add(jsonObject);
            ids.add(id);
        }
        for (DynamicObject recomand : listedCompany) {
            JSONObject jsonObject = new JSONObject();
            long id = recomand.getLong("id");
            String bosorg = recomand.getString("bosorg.id");
            // 去重
            if (ids.contains(bosorg)) {
                continue;
            }
            ids.add(String.valueOf(id));
            jsonObject.put("id", id + "");
            jsonObject.put("serialNumber", UUID.randomUUID().toString());
            jsonObject.put("name", recomand.getString("name"));
            list.add(jsonObject);
        }
        JSONObject paramObj = new JSONObject();
        JSONArray valueArray = new JSONArray();
        long orgId = RequestContext.get().getOrgId();
        // If the current org is among the options, it becomes the only preselected value and is
        // moved to the top of the list. Otherwise the value array stays empty. No isSatisfy flag
        // is set, so paramHandler counts this entry as unsatisfied.
        if (ids.contains(String.valueOf(orgId))) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "id,name", new QFilter("id", "=", orgId).toArray());
            JSONObject value = new JSONObject();
            value.put("id", dynamicObject.getString("id"));
            value.put("serialNumber", UUID.randomUUID().toString());
            value.put("name", dynamicObject.getString("name"));
            valueArray.add(value);
            //list中移除用户所在组织并放到列表第一位
            List<Object> collect = list.stream().filter(v -> !((JSONObject) v).getString("id").equals(dynamicObject.getString("id")))
                    .collect(Collectors.toList());
            list = new JSONArray(collect);
            list.add(0, value);
        }
        paramObj.put("id", UUID.randomUUID().toString());
        paramObj.put("name", dimensionNameMap.get(paramNumber));
        paramObj.put("dimensionNumber", paramNumber);
        // An entry is required unless its number appears in optionalDimensionNumber.
        paramObj.put("required", !optionalDimensions.contains(paramNumber));
        // The source stored on the entry comes from the indicator's dimensionMap, not from the
        // dimensionSource argument. Callers may have taken that argument from
        // originalDimensionMap.
        paramObj.put("dimensionSource", dimensionMap.get(paramNumber));
        paramObj.put("type", "list");
        paramObj.put("list", list);
        paramObj.put("value", valueArray);
        return paramObj;
    }

    /**
     * @description 维度为非期间值的参数结构，有值时进行向量检索
     */
    private JSONObject vectorParam(JSONObject index, String key, String value) {
        // Resolves a non-period value by repository similarity search. Empty input uses defaults.
        // A hit at or above matchsimvalue is taken as the single selection. Otherwise a fallback
        // pick from the hits becomes the default. The remaining hits become extra options ranked
        // by similarity.
        StopWatch sw = new StopWatch(ResManager.loadKDString("耗时统计", "IndexQueryUtil_24", "macc-iba-business"));
        sw.start();
        JSONObject dimensionMap = index.getJSONObject("originalDimensionMap");
        JSONObject dimensionNameMap = index.getJSONObject("dimensionNameMap");
        JSONArray optionalDimensions = index.getJSONArray("optionalDimensionNumber");
        JSONObject dimensionTypeMap = index.getJSONObject("dimensionTypeMap");
        JSONObject dimensionsDefaultValues = index.getJSONObject("dimensionsDefaultValues");
        String dimensionType = dimensionTypeMap.getString(key);
        log.info("wf_cwzdfx--维度匹配key：" + key);
        // start向量检索代码
        JSONArray parameterSimilarity = new JSONArray();
        JSONObject similarObject = new JSONObject();
        boolean isSatisfy = false;
        String dimensionSource = dimensionMap.getString(key);
        String dimensionName = dimensionNameMap.getString(key);
        boolean noRequired = optionalDimensions.contains(key);
        // 默认组织
        JSONArray defaultUserOrg = getDefaultOrg();
        // 默认空值时的返回参数
        JSONArray nullArray = new JSONArray();
        // With no value or no source: type "0" preselects the default org as both value and option
        // and is satisfied; type "9" uses the configured default; any other type gets an empty
        // entry that counts as satisfied only if the dimension is optional.
        if (StringUtils.isEmpty(value) || StringUtils.isEmpty(dimensionSource)) {
            if ("0".equals(dimensionType)) {
                return this.getVectorParam(dimensionName, defaultUserOrg, key, !noRequired, dimensionSource, defaultUserOrg, true);
            }
            if ("9".equals(dimensionType)) {
                return setDimensionDefaultValue(dimensionsDefaultValues, dimensionName, key, dimensionSource);
            }
            return this.getVectorParam(dimensionName, nullArray, key, !noRequired, dimensionSource, nullArray, noRequired);
        }
        log.info("wf_cwzdfx--维度：" + key + " 来源编码:" + dimensionSource + " 来源集合：" + dimensionMap);
        // 向量检索
        AppParam param = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), RequestContext.get().getOrgId());
        // All app parameters are loaded once and used both to find the vector configuration and
        // for the two similarity thresholds.
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(param);
        DynamicObject dimension = queryConfig(dimensionSource, dimensionType, params);
        // Without a vector configuration for the source, no search is possible, so an empty,
        // unsatisfied entry is returned.
        if (null == dimension) {
            return this.getVectorParam(dimensionName, nullArray, key, !noRequired, dimensionSource, nullArray, isSatisfy);
        }
        String repoSchemaNumber = dimension.getString("schemanumber");
        Float dimensionsimvalue = ((BigDecimal) params.get("dimensionsimvalue")).floatValue();
        // matchsimvalue defaults to 0.95 when unset, while dimensionsimvalue is read without a
        // default.
        float matchsimvalue = ((BigDecimal) Optional.ofNullable(params.get("matchsimvalue")).orElseGet(() -> new BigDecimal("0.95"))).floatValue();
        log.info("wf_cwzdfx--参数澄清 系统参数orgId:{}, dimensionsimvalue:{}, matchsimvalue:{} 查询{}", RequestContext.get().getOrgId(), dimensionsimvalue, matchsimvalue, sw);
        sw.reset();
        sw.start();
        // The search returns at most 30 hits, filtered by the dimensionsimvalue threshold.
        Map<String, Object> repoResult = IndexTaskWorkflowHelper.gaiSchemaSearch(value, repoSchemaNumber, dimensionsimvalue, 30, "vector", "1");
        log.info("wf_cwzdfx--参数" + key + "向量检索结果：" + repoResult);
        log.info("wf_cwzdfx--参数" + key + ", 参数向量检索耗时：{}", sw);
        if (null != repoResult && null != repoResult.get("data")) {
            List<Object> oldData = (List<Object>) repoResult.get("data");
            List<Object> data = new ArrayList<>(oldData.size());
            Set<String> businessIds = new HashSet<>(1);
            // Hits are deduplicated by businessId, keeping the first occurrence of each.
            for (int i = 0; i < oldData.size(); i++) {
                JSONObject o = (JSONObject) oldData.get(i);
                if (!businessIds.contains(o.getString("businessId"))) {
                    businessIds.add(o.getString("businessId"));
                    data.add(o);
                }
            }
            similarObject.put("parameter", key);
            // Zero hits after deduplication give an empty, unsatisfied entry. From here on,
            // similarity_list is therefore non-empty.
            if (0 == data.size()) {
                return this.getVectorParam(dimensionName, nullArray, key, !noRequired, dimensionSource, nullArray, isSatisfy);
            }
            sw.reset();
            sw.start();
            JSONArray similarList = new JSONArray();
            JSONObject satisfyObject = new JSONObject();
            float epsilon = 0.0001f;
            float maxSimilarity = 0.0001f;
            JSONArray promptInputList = new JSONArray();
            for (int j = 0; j < data.size(); j++) {
                JSONObject similarValue = new JSONObject();
                Map<String, Object> datum = (Map<String, Object>) data.get(j);
                String chunk = (String) datum.get("chunk");
                String dimensionKey = datum.get("businessId") + "";
                String orgtype = datum.get("orgtype") + "";
                JSONObject indexMatch = new JSONObject();
                indexMatch.put("key", dimensionKey);
                indexMatch.put("value", chunk);
                float similarityFloat = NumberUtils.toFloat(String.valueOf(datum.get("similarity")));
                // Display similarity is a percentage string. For example, 0.87 becomes 87.0%.
                Float similarity = similarityFloat * 100;
                // A hit counts as a full match when its similarity exceeds matchsimvalue minus
                // 0.0001. With the default 0.95, a hit of 0.9499 or lower is rejected. The highest
                // such hit becomes the selection. On a tie, a later hit of orgtype "org" with the
                // same text replaces the earlier one.
                if (similarityFloat > (matchsimvalue - epsilon)) {
                    if (maxSimilarity < similarityFloat) {
                        maxSimilarity = similarityFloat;
                        satisfyObject = indexMatch;
                    }
                    if (maxSimilarity == similarityFloat) {
                        if ("org".equals(orgtype) && chunk.equals(satisfyObject.getString("value"))) {
                            satisfyObject = indexMatch;
                        }
                    }
                    isSatisfy = true;
                    log.info("wf_cwzdfx--维度：" + key + "向量库检索满足相似度完全匹配：" + indexMatch.toJSONString());
                }
                similarValue.put("value", indexMatch);
                similarValue.put("similarity", similarity + "%");
                similarList.add(similarValue);
                promptInputList.add(indexMatch);
            }
            similarObject.put("similarity_list", promptInputList);
            parameterSimilarity.add(similarObject);
            JSONArray jsonArray = new JSONArray();
            if (isSatisfy) {
                jsonArray.add(satisfyObject);
            } else {
                sw.reset();
                sw.start();
                // 单独额外获取维度默认值
                JSONObject gptResult = new JSONObject();
                gptResult.put("gptStatus", -1);
                if ("0".equals(dimensionType) && (parameterSimilarity.size() == 0)) {
                    gptResult.put("gptStatus", 1);
                    JSONObject defaultLLMData = new JSONObject();
                    JSONArray defaultArr = new JSONArray();
                    JSONObject defaultData = new JSONObject();
                    JSONArray llmValueArr = new JSONArray(1);
                    JSONObject defaultOrg = new JSONObject();
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "name", new QFilter("id", "=", RequestContext.get().getOrgId()).toArray());
                    defaultOrg.put("value", dynamicObject.getString("name"));
                    defaultOrg.put("key", RequestContext.get().getOrgId());
                    llmValueArr.add(defaultOrg);
                    defaultData.put(key, llmValueArr);
                    defaultArr.add(defaultData);
                    defaultLLMData.put("llmValue", defaultArr.toJSONString());
                    gptResult.put("data", defaultLLMData);
                }
                // Status -1 means the top hit from the similarity list is taken as the default.
                // Otherwise the bracketed array in llmValue is parsed and the first object under
                // this key is used, with an empty or missing array falling back to the top hit.
                if (gptResult.getInteger("gptStatus") == -1) {
                    log.error("wf_cwzdfx--参数默认值匹配GPT提示返回异常");
                    getDefaultValueFromSimilarList(parameterSimilarity, key, jsonArray, dimensionType);
                } else {
                    String fromResult = IndexClearUtil.getContentFromResult(JSON.toJSONString(gptResult.getJSONObject("data").getString("llmValue")));
                    log.info("wf_cwzdfx--维度{}默认值提示词匹配结果{}", key, fromResult);
                    int startIndex = fromResult.indexOf("[");
                    int endIndex = fromResult.lastIndexOf("]");
                    if (startIndex <= -1 || endIndex <= -1) {
                        getDefaultValueFromSimilarList(parameterSimilarity, key, jsonArray, dimensionType);
                    } else {
                        log.info("wf_cwzdfx--GPT提示匹配参数默认选项结果：" + fromResult);
                        JSONArray similarMatchResultArray = JSONArray.parseArray(fromResult.substring(startIndex, endIndex + 1));
                        if (similarMatchResultArray.size() == 0) {
                            getDefaultValueFromSimilarList(parameterSimilarity, key, jsonArray, dimensionType);
                        } else {
                            JSONObject similarMatchResult = similarMatchResultArray.getJSONObject(0);
                            if (similarMatchResult.getJSONArray(key).size() == 0) {
                                getDefaultValueFromSimilarList(parameterSimilarity, key, jsonArray, dimensionType);
                            } else {
                                // 设置默认值
                                jsonArray.add(similarMatchResult.getJSONArray(key).getJSONObject(0));
                            }
                        }
                    }
                }
                log.info("wf_cwzdfx--维度" + key + "默认值匹配耗时：{}", sw);
            }
            sw.reset();
            sw.start();
            // Selections are sorted by id as strings before they become values. Each selection is
            // cloned into the option list so the value and the option are separate objects.
            List<JSONObject> sortedValueArray = jsonArray.stream().sorted(Comparator.comparing(v -> ((JSONObject) v).getString("key")))
                    .map(v -> (JSONObject) v).collect(Collectors.toList());
            JSONArray valueArray = new JSONArray();
            List<String> values = new ArrayList<>(8);
            List<String> ids = new ArrayList<>(8);
            JSONArray list = new JSONArray();
            for (int i = 0; i < sortedValueArray.size(); i++) {
                JSONObject jsonObject = sortedValueArray.get(i);
                JSONObject valueObj = new JSONObject();
                valueObj.put("id", jsonObject.getString("key"));
                valueObj.put("serialNumber", UUID.randomUUID().toString());
                valueObj.put("name", jsonObject.getString("value"));
                valueArray.add(valueObj);
                list.add(valueObj.clone());
                values.add(jsonObject.getString("value"));
                ids.add(jsonObject.getString("key"));
            }
            // Hits whose name or id is already selected are dropped. The rest are sorted by
            // similarity ascending, read from the text before "%", and appended after the
            // selections. For example, with X selected and other hits Y at 80% and Z at 60%, the
            // option list is X, Z, Y.
            List<JSONObject> recomandList = similarList.stream().filter(v -> !values.contains(((JSONObject) v).getJSONObject("value").getString("value")) && !ids.contains(((JSONObject) v).getJSONObject("value").getString("key"))).distinct().sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%","")))).map(v -> (JSONObject) v).collect(Collectors.toList());
            List<String> paramIds = list.stream().map(v -> ((JSONObject) v).getString("id")).collect(Collectors.toList());
            for (JSONObject recomand : recomandList) {
                if (!paramIds.contains(recomand.getJSONObject("value").getString("key"))) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", recomand.getJSONObject("value").getString("key"));
                    jsonObject.put("serialNumber", UUID.randomUUID().toString());
                    jsonObject.put("name", recomand.getJSONObject("value").getString("value"));
                    list.add(jsonObject);
                }
            }
            // The entry is satisfied only when a hit passed the full-match threshold. A default
            // picked from the fallback leaves it unsatisfied.
            JSONObject paramObj = this.getVectorParam(dimensionName, valueArray, key, !noRequired, dimensionSource, list, isSatisfy);
            log.info("wf_cwzdfx--参数{}澄清表单组装{}", key, sw);
            return paramObj;
        } else {
            log.error("wf_cwzdfx--参数" + key + "向量检索结果为空");
            return this.getVectorParam(dimensionName, nullArray, key, !noRequired, dimensionSource, nullArray, isSatisfy);
        }
    }

    /**
     * Finds the vector configuration that has a schema number for the source, stripping an
     * "assistantsource" prefix; for example, assistantsource12 looks up fieldnumber 12. When
     * listed companies are enabled and the type is "0", either of the two combined org and
     * listed-company field numbers matches instead. A null result means no configuration exists.
     */
    private DynamicObject queryConfig(String dimensionSource, String dimensionType, Map<String, Object> params) {
        String fieldnumber;
        if ((dimensionSource.contains("assistantsource"))) {
            fieldnumber = dimensionSource.replace("assistantsource", "");
        } else {
            fieldnumber = dimensionSource;
        }
        QFilter filter = new QFilter("schemanumber", "is not null", null);
        // 上市公司开关
        boolean whetherlistedcom = (boolean) Optional.ofNullable(params.get("whetherlistedcom")).orElse(false);
        if (whetherlistedcom && "0".equals(dimensionType)) {
            filter.and("fieldnumber", "in", new String[]{"bos_org,iba_listed_company", "iba_listed_company,bos_org"});
        } else {
            filter.and("fieldnumber", "=", fieldnumber);
        }
        log.info("wf_cwzdfx--iba_dim_vector_config fieldnumber ：" + fieldnumber);
        return BusinessDataServiceHelper.loadSingleFromCache("iba_dim_vector_config", filter.toArray());
    }

    /**
     * Returns a one-element array holding the org from OrgHelper.getDefaultOrgId, with its id as a
     * string and its name read from bos_org.
     */
    private JSONArray getDefaultOrg() {
        JSONArray llmValueArr = new JSONArray(1);
        JSONObject defaultOrg = new JSONObject();
        Long orgId = OrgHelper.getDefaultOrgId();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "name", new QFilter("id", "=", orgId).toArray());
        String orgName = dynamicObject.getString("name");
        defaultOrg.put("name", orgName);
        defaultOrg.put("serialNumber", UUID.randomUUID().toString());
        defaultOrg.put("id", orgId + "");
        llmValueArr.add(defaultOrg);
        return llmValueArr;
    }

    /**
     * Builds an entry from the configured default for this dimension, using dimtotalvalue as the
     * id and dimtotaldesc as the name. It is always required and is satisfied only if a default
     * exists. The same array instance is passed as both value and option list, so changing one
     * changes the other.
     */
    private JSONObject setDimensionDefaultValue(JSONObject dimensionsDefaultValues, Object name, String paramNumber, String dimensionSource) {
        JSONArray valueArray = new JSONArray();
        if (dimensionsDefaultValues == null) {
            return this.getVectorParam(name, valueArray, paramNumber, true, dimensionSource, valueArray, false);
        }
        JSONObject defaultValue = dimensionsDefaultValues.getJSONObject(paramNumber);
        if (defaultValue != null) {
            JSONObject valueObj = new JSONObject();
            valueObj.put("id", defaultValue.getString("dimtotalvalue"));
            valueObj.put("name", defaultValue.getString("dimtotaldesc"));
            valueObj.put("serialNumber", UUID.randomUUID().toString());
            valueArray.add(valueObj);
        }
        boolean isSatisfy = valueArray.size() > 0;
        return this.getVectorParam(name, valueArray, paramNumber, true, dimensionSource, valueArray, isSatisfy);
    }

    /**
     * This is the common shape of a form entry: a random id, list type, the selected values, all
     * options, whether the entry is required, and whether it is already satisfied.
     */
    private JSONObject getVectorParam(Object name, JSONArray valueArray, String paramNumber, boolean required, String dimensionSource, JSONArray list, boolean isSatisfy) {
        JSONObject paramObj = new JSONObject();
        paramObj.put("type", "list");
        paramObj.put("id", UUID.randomUUID().toString());
        paramObj.put("name", name);
        paramObj.put("value", valueArray);
        paramObj.put("dimensionNumber", paramNumber);
        paramObj.put("required", required);
        paramObj.put("dimensionSource", dimensionSource);
        paramObj.put("list", list);
        paramObj.put("isSatisfy", isSatisfy);
        return paramObj;
    }

    /**
     * Picks a default from the hits for this key, normally the first one. For type "0", when the
     * top two hits have the same text, the first is kept if its id exists in bos_org and the
     * second is taken otherwise. At most one default is added.
     */
    private void getDefaultValueFromSimilarList(JSONArray parameterSimilarity, String paramNumber, JSONArray jsonArray, String dimensionType) {
        List<JSONObject> collect = parameterSimilarity.stream().filter(v -> ((JSONObject) v).getString("parameter").equals(paramNumber)).map(v -> {
            JSONArray similarityList = ((JSONObject) v).getJSONArray("similarity_list");
            if (!"0".equals(dimensionType)) {
                return similarityList.getJSONObject(0);
            }
            if (similarityList.size() < 2) {
                return similarityList.getJSONObject(0);
            }
            JSONObject jsonObject1 = similarityList.getJSONObject(0);
            JSONObject jsonObject2 = similarityList.getJSONObject(1);
            if (!jsonObject1.getString("value").equals(jsonObject2.getString("value"))) {
                return jsonObject1;
            }
            Long orgId = jsonObject1.getLong("key");
            boolean exists = QueryServiceHelper.exists("bos_org", orgId);
            if (exists) {
                return jsonObject1;
            } else {
                return jsonObject2;
            }
        }).collect(Collectors.toList());
        if (collect.size() > 0) {
            jsonArray.add(collect.get(0));
        }

    }

    /**
     * @description 针对维度下拉列表数据，对向量检索返回的参数结构体按可选数据进行校正和补充
     */
    private JSONObject vectorMatchParam(JSONObject index, JSONObject promptPraseParam, String key, String value) {
        // promptPraseParam 期望的参数
        JSONObject dimensionMap = index.getJSONObject("originalDimensionMap");
        // Reconciles the search result with the full list of enabled members. Selected values
        // survive only if their id is an option, and their names are replaced by the option names.
        // The option list becomes the matching search hits followed by every remaining member. The
        // current org that returnEmptyValueParam preselects is not carried into the values.
        String dimensionSource = dimensionMap.getString(key);
        JSONObject emptyValueParam = returnEmptyValueParam(index, key, dimensionSource);
        JSONArray valueArray = new JSONArray();
        // 所有数据
        JSONArray list = new JSONArray();
        // 所有可参考id
        List<String> useIds = emptyValueParam.getJSONArray("list").stream().map(v -> ((JSONObject) v).getString("id")).collect(Collectors.toList());
        // id-name Map
        Map<String, String> nameMap = emptyValueParam.getJSONArray("list").stream()
                .collect(Collectors.toMap(v -> ((JSONObject) v).getString("id"),
                        v -> ((JSONObject) v).getString("name"),
                        (existingValue, newValue) -> newValue));
        // 用户选中项
        JSONArray vectorJsonValue = promptPraseParam.getJSONArray("value");
        // Filtering happens in place on the objects held by the search result, since the names are
        // rewritten before the objects are cloned.
        List<Object> valueList = vectorJsonValue.stream().filter(e -> useIds.contains(((JSONObject) e).getString("id"))).collect(Collectors.toList());
        for (int k = 0; k < valueList.size(); k++) {
            JSONObject valueObj = (JSONObject) valueList.get(k);
            String name = nameMap.get(valueObj.getString("id"));
            if (!StringUtils.isEmpty(name)) {
                valueObj.put("name", name);
            }
            valueArray.add(valueObj.clone());
        }
        // 参考列表
        JSONArray vectorJsonList = promptPraseParam.getJSONArray("list");
        List<Object> vectorList = vectorJsonList.stream().filter(e -> useIds.contains(((JSONObject) e).getString("id"))).collect(Collectors.toList());
        for (int k = 0; k < vectorList.size(); k++) {
            JSONObject recommand = (JSONObject) vectorList.get(k);
            String name = nameMap.get(recommand.getString("id"));
            if (!StringUtils.isEmpty(name)) {
                recommand.put("name", name);
            }
            list.add(recommand.clone());
        }
        // 补充未匹配到的参数
        List<String> vectorIds = vectorList.stream().map(v -> ((JSONObject) v).getString("id")).collect(Collectors.toList());

        // Members absent from the search list are appended after the hits, so a search with no
        // hits yields the full member list as options.
        List<Object> collect = emptyValueParam.getJSONArray("list").stream().filter(v -> !vectorIds.contains(((JSONObject) v).getString("id"))).collect(Collectors.toList());

        list.addAll(collect);

        JSONObject clone = promptPraseParam.clone();
        boolean required = clone.getBooleanValue("required");
        // A required entry with no surviving value is forced to unsatisfied. An optional one keeps
        // the flag vectorParam set.
        if (required && CollectionUtils.isEmpty(valueArray)) {
            clone.put("isSatisfy", false);
        }
        clone.put("value", valueArray);
        clone.put("list", list);
        return clone;
    }

    /**
     * @description 期间处理，用于校验值是否满足期间以及页面展示
     */
    private JSONObject periodHandler(JSONObject index, String key, String value) {
        // Resolves period names to period members. The value is expected to be a JSON array of
        // names such as ["P1","P2"]. Empty, "null" or "[]" input gives the default options from
        // returnEmptyValueParam. Text without brackets is treated as "[]", which matches nothing
        // and so stays unsatisfied.
        JSONObject dimensionMap = Optional.ofNullable(index.getJSONObject("dimensionMap")).orElseGet(() -> new JSONObject());
        JSONArray optionalDimensions = Optional.ofNullable(index.getJSONArray("optionalDimensionNumber")).orElseGet(() -> new JSONArray());
        JSONObject praseParam = new JSONObject();
        JSONArray valueArray = new JSONArray();
        JSONArray list = new JSONArray();
        JSONArray recommandList = new JSONArray();
        StopWatch swTotal = new StopWatch(ResManager.loadKDString("耗时统计", "IndexQueryUtil_24", "macc-iba-business"));
        swTotal.start();
        String dimensionSource = dimensionMap.getString(key);
        praseParam.put("type", "list");
        praseParam.put("id", UUID.randomUUID().toString());
        praseParam.put("name", ResManager.loadKDString("期间", "IndexClearUtil_20", "macc-iba-business"));
        praseParam.put("value", valueArray);
        praseParam.put("list", recommandList);
        praseParam.put("dimensionNumber", key);
        praseParam.put("dimensionSource", dimensionSource);
        praseParam.put("required", !optionalDimensions.contains(key));
        praseParam.put("isSatisfy", false);
        String input = value;
        if (StringUtils.isEmpty(input) || "null".equals(input) || "[]".equals(input)) {
            praseParam = this.returnEmptyValueParam(index, key, dimensionSource);
        } else {
            StopWatch sw = new StopWatch(ResManager.loadKDString("耗时统计", "IndexQueryUtil_24", "macc-iba-business"));
            sw.start();
            int startIndex = input.indexOf("[");
            int endIndex = input.lastIndexOf("]");
            if (startIndex == -1 || endIndex == -1) {
                input = "[]";
                startIndex = input.indexOf("[");
                endIndex = input.lastIndexOf("]");
            }
            String fromResult = input;
            Date endDate = DateUtil.getYearBounds(new Date(), 1)[1];
            QFilter qFilter = new QFilter("enddate", "<=", endDate);
            // Periods are loaded newest end date first, so matched values and the remaining
            // options keep that order. Matching is by exact name.
            DynamicObjectCollection load = QueryServiceHelper.query(dimensionSource, "id,name", qFilter.toArray(), "enddate desc");
            List<String> periodArray = JSONObject.parseObject(fromResult.substring(startIndex, endIndex + 1), List.class);
            log.info("wf_cwzdfx--GPT提示解析用户期间输入结果：" + fromResult);
            List<DynamicObject> valueObject = load.stream().filter(v -> periodArray.contains(v.getString("name"))).collect(Collectors.toList());
            for (DynamicObject dynamicObject : valueObject) {
                JSONObject valueObj = new JSONObject();
                valueObj.put("id", dynamicObject.getLong("id") + "");
                valueObj.put("serialNumber", UUID.randomUUID().toString());
                valueObj.put("name", dynamicObject.getString("name"));
                valueArray.add(valueObj);
                recommandList.add(valueObj.clone());
            }
            List<String> valueIds = valueArray.stream().map(v -> ((JSONObject) v).getString("id")).collect(Collectors.toList());
            for (DynamicObject dynamicObject : load) {
                if (valueIds.contains(dynamicObject.getLong("id") + "")) {
                    continue;
                }
                JSONObject listObj = new JSONObject();
                listObj.put("id", dynamicObject.getLong("id") + "");
                listObj.put("serialNumber", UUID.randomUUID().toString());
                listObj.put("name", dynamicObject.getString("name"));
                list.add(listObj);
            }
            recommandList.addAll(list);
            praseParam.put("type", "list");
            praseParam.put("id", UUID.randomUUID().toString());
            praseParam.put("name", ResManager.loadKDString("期间", "IndexClearUtil_20", "macc-iba-business"));
            praseParam.put("value", valueArray);
            praseParam.put("list", recommandList);
            praseParam.put("dimensionNumber", key);
            praseParam.put("dimensionSource", dimensionMap.get(key));
            praseParam.put("required", !optionalDimensions.contains(key));
            // The entry is satisfied only when the number of matched periods equals the number of
            // requested names and at least one matched. For example, ["P1","P2"] with only P1
            // found gives 1 against 2, so it is unsatisfied.
            praseParam.put("isSatisfy", valueArray.size() == periodArray.size() && valueArray.size() > 0);
            log.info("wf_cwzdfx--期间解析总耗时:" + praseParam.toJSONString());
            log.info("wf_cwzdfx--期间解析总耗时：{}", swTotal);
        }
        return praseParam;
    }

    /**
     * @description 处理指标下参数，结果进行整合返回
     */
    private JSONObject paramHandler(JSONArray indexDimensionList) {
        // Merges items whose entries have the same source, number and sorted selected ids in the
        // same order, and joins their titles with "、". For example, items A and B that both select
        // org 5 become one item titled "A、B". The merged items come out in HashMap order, not
        // input order.
        JSONArray indexParams = new JSONArray();
        StopWatch sw = new StopWatch(ResManager.loadKDString("耗时统计", "IndexQueryUtil_24", "macc-iba-business"));
        sw.start();
        Map<String, JSONObject> map = new HashMap<>(indexDimensionList.size());
        for (int i = 0; i < indexDimensionList.size(); i++) {
            JSONObject item = indexDimensionList.getJSONObject(i);
            JSONArray array = item.getJSONArray("list");
            JSONArray sortedList = new JSONArray();
            for (int j = 0; j < array.size(); j++) {
                JSONObject jsonObject = array.getJSONObject(j);
                JSONObject sortedJson = new JSONObject();
                sortedJson.put("dimensionSource", jsonObject.getString("dimensionSource"));
                sortedJson.put("dimensionNumber", jsonObject.getString("dimensionNumber"));
                // A missing value is keyed as an empty string, so it matches other items whose
                // value is missing.
                if (null == jsonObject.get("value")) {
                    sortedJson.put("value", "");
                } else {
                    String valueStr = jsonObject.getJSONArray("value").stream().sorted(Comparator.comparing(v -> ((JSONObject) v).getString("id")))
                            .map(v -> ((JSONObject) v).getString("id")).collect(Collectors.joining(";"));
                    sortedJson.put("value", valueStr);
                }
                sortedList.add(sortedJson);
            }
            String tagName = item.getString("title");
            String jsonString = sortedList.toJSONString();
            JSONObject jsonObject = map.get(jsonString);
            // The title check compares whole names, so a new title is not appended when it is
            // already one of the names in the combined title.
            if (map.containsKey(jsonString) && !Arrays.asList(jsonObject.getString("title").split("、")).contains(tagName)) {
                String combineIndexTitle = jsonObject.getString("title") + "、" + tagName;
                jsonObject.put("title", combineIndexTitle);
                map.put(jsonString, jsonObject);
            } else if (!map.containsKey(jsonString)) {
                map.put(jsonString, item);
            }
        }
        log.info("wf_cwzdfx--size: {}, indexParamMap :" + map, map.size());
        // map 转成array
        indexParams.addAll(map.entrySet().stream().map(v -> {
            return v.getValue();
        }).collect(Collectors.toList()));
        log.info("wf_cwzdfx--size: {}, indexParams result:" + indexParams.toJSONString(), indexParams.size());
        int satisfyNum = 0;
        List<Object> emptyValue = new ArrayList<>(8);
        // 当前参数总个数
        int paramCount =0;
        for (int i = 0; i < indexParams.size(); i++) {
            JSONObject jsonObject = indexParams.getJSONObject(i);
            JSONArray list = jsonObject.getJSONArray("list");
            // 展示校验结果是否达到预期
            List<Object> collect = list.stream().filter(v -> ((JSONObject) v).containsKey("isSatisfy") && (((JSONObject) v).getBoolean("isSatisfy"))).collect(Collectors.toList());
            if (collect.size() == list.size()) {
                satisfyNum++;
                log.info("wf_cwzdfx--指标的参数维度满足相似度90%匹配" + jsonObject.getString("title") + " satisfyNum:" + satisfyNum + "/" + indexParams.size());
            }
            // 统计值为空的参数
            paramCount+= list.size();
            List<Object> emptyArray = list.stream().filter(v -> ((JSONObject) v).getJSONArray("value") == null ||
                    ((JSONObject) v).getJSONArray("value").size() == 0).map(v -> ((JSONObject) v)).collect(Collectors.toList());
            if (emptyArray.size() > 0) {
                emptyValue.addAll(emptyArray);
                log.info("wf_cwzdfx--empty param size:" + emptyValue.size() + " paramCount:" + paramCount);
            }
        }

        // isEmpty is true when every parameter lacks a value, and also when there are no
        // parameters at all.
        boolean isEmpty = paramCount == emptyValue.size();
        JSONObject returnData = new JSONObject();
        returnData.put("type", "indicator-query");
        JSONObject content = new JSONObject();
        content.put("question", emptyValue.size() > 0 ? ResManager.loadKDString("抱歉，我们未能找到与您描述相近的参数值，您可以选择其它参数值或取消后重新对我说。", "ParamVectorHandler_9", "macc-iba-business") : ResManager.loadKDString("好的，我将根据您提供的参数查询指标，请确认。", "ParamVectorHandler_8", "macc-iba-business"));
        returnData.put("isEmpty", isEmpty);
        content.put("showButton", true);
        content.put("items", indexParams);
        returnData.put("content", content);
        // The overall flag is set only when there is at least one item and all items are
        // satisfied. Otherwise the key is left absent.
        if (satisfyNum == indexParams.size() && satisfyNum != 0) {
            returnData.put("isSatisfy", true);
        }
        log.info("wf_cwzdfx--参数澄清 表单结果去重整合 {}", sw);
        return returnData;
    }


    /**
     * @param userConfirm     用户确认后的参数结果
     * @param chatSessionId   聊天会话ID
     * @param indexInfoList   指标信息列表
     * @return                返回处理后的指标参数结果
     */
    public static JSONArray processIndexParam(JSONObject userConfirm, String chatSessionId, List<JSONObject> indexInfoList) {
        // 获取用户确认后的参数信息
        List<JSONObject> paramInfos = userConfirm.getJSONObject("content").getJSONArray("items").stream().map(v1 -> (JSONObject) v1).collect(Collectors.toList());
        // A non-empty indexInfoList is used directly. Otherwise the indicator list cached for the
        // session is read. An empty list throws KDException 400001. The cache entry is removed on
        // every successful call, so a second call without a list finds nothing.
        List<JSONObject> indexInfos = new ArrayList<>(1);

        // 如果传入的指标信息列表不为空，则直接使用
        if (CollectionUtils.isNotEmpty(indexInfoList)) {
            indexInfos = indexInfoList;
        } else {
            // 否则从本地缓存中获取
            JSONArray jsonArray = DiagnosisLocalCache.getJSONArray("IndexClear" + chatSessionId);
            indexInfos = jsonArray.toJavaList(JSONObject.class);
        }

        // 如果指标信息为空，则抛出异常
        if (CollectionUtils.isEmpty(indexInfos)) {
            throw new KDException(new ErrorCode("400001",
                    ResManager.loadKDString("指标信息已过期", "ParamVectorHandler_7", "macc-iba-business")));
        }

        // 移除本地缓存中的指标信息
        DiagnosisLocalCache.remove("IndexClear" + chatSessionId);

        // 构建指标名称到指标信息的映射
        Map<String, JSONObject> indexMap = new HashMap<>(indexInfos.size());
        // Indicators are keyed by title name, and the first one with a given name wins.
        for (JSONObject v : indexInfos) {
            String name = v.getJSONObject("title").getString("name");
            if (indexMap.containsKey(name)) {
                continue;
            }
            indexMap.put(name, v);
        }

        // 初始化结果数组
        JSONArray resultArray = new JSONArray();

        // 移除不需要的字段后打印日志
        JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(paramInfos));
        jsonArray.stream().forEach(e -> ((JSONObject) e).getJSONArray("list").stream().forEach(v1 -> ((JSONObject) v1).remove("list")));
        log.info("wf_cwzdfx--澄清参数param：{}", jsonArray);

        // 处理每个参数信息
        for (int i = 0; i < paramInfos.size(); i++) {
            JSONObject param = paramInfos.get(i);
            // Merged titles from paramHandler are split on "、" back into single indicator names.
            // Each name is then looked up in indexMap.
            String[] title = param.getString("title").split("、");
            String periodKey = param.getString("periodKey");

            // 分离非期间参数
            List<JSONObject> paramJSONArray = param.getJSONArray("list").stream()
                    .filter(v1 -> {
                        JSONObject v = (JSONObject) v1;
                        return StringUtils.isNotEmpty(v.getString("dimensionNumber")) &&
                                !v.getString("dimensionNumber").equals(periodKey);
                    })
                    .map(v1 -> (JSONObject) v1)
                    .collect(Collectors.toList());

            // 分离期间参数
            List<JSONObject> periodCollect = param.getJSONArray("list").stream()
                    .filter(v1 -> {
                        JSONObject v = (JSONObject) v1;
                        return StringUtils.isNotEmpty(v.getString("dimensionNumber")) &&
                                v.getString("dimensionNumber").equals(periodKey);
                    })
                    .map(v1 -> (JSONObject) v1)
                    .collect(Collectors.toList());

            JSONObject periodObject = null;
            if (!CollectionUtils.isEmpty(periodCollect)) {
                periodObject = periodCollect.get(0);
            }

            // 按参数值个数降序排序
            Collections.sort(paramJSONArray, (o1, o2) -> Integer.compare(o2.getJSONArray("value").size(), o1.getJSONArray("value").size()));

            // 移除不需要的字段后打印日志
            JSONArray ja = JSONArray.parseArray(JSON.toJSONString(paramJSONArray));
            ja.stream().forEach(e -> ((JSONObject) e).remove("list"));
            log.info("wf_cwzdfx--排序后澄清参数param： {}", ja);

            // 处理每个指标标签
            for (int j = 0; j < title.length; j++) {
                String indexTagName = title[j];
                JSONObject indexInfo = indexMap.get(indexTagName);
                JSONObject indexValue = indexInfo.getJSONObject("title");

                // Each indicator name gets the full set of combinations. For example, org values
                // {A, B} and product {X} give [A, X] and [B, X], so two result entries per name.
                JSONArray list = getResultOnject(paramJSONArray);
                // 统一期间参数
                addPeriodResultOnject(periodObject, indexInfo, indexValue, list, resultArray, periodKey);
            }
        }

        // 移除不需要的字段后打印日志
        JSONArray ja = JSONArray.parseArray(JSON.toJSONString(resultArray));
        ja.stream().forEach(e -> ((JSONObject) e).remove("list"));
        log.info("wf_cwzdfx--澄清结果整合：chatSessionId {}, result {}", chatSessionId, ja.toJSONString());

        return resultArray;
    }


    /**
     * @param paramJSONArray 参数列表的JSON数组
     * @return 参数值组合（笛卡尔积）的结果列表
     */
    private static JSONArray getResultOnject(List<JSONObject> paramJSONArray) {
        // Builds every combination of one value per parameter. Parameters with no values are left
        // out, and identical value objects collapse because values are collected into sets. When
        // no parameter has values, Guava's cartesianProduct yields one empty combination, so each
        // indicator still gets one result. The result size is the product of the set sizes.
        JSONArray list = new JSONArray();
        List<JSONObject> paramJSONArrayCopy = new ArrayList<>(paramJSONArray.size());
        List<Set<JSONObject>> valueSets = new ArrayList<>();
        // 提取每个参数的参数值集合
        for (int i = 0; i < paramJSONArray.size(); i++) {
            JSONObject obj = paramJSONArray.get(i);
            JSONArray values = obj.getJSONArray("value");
            Set<JSONObject> set = new HashSet<>(1);
            for (int j = 0; j < values.size(); j++) {
                set.add(values.getJSONObject(j));
            }
            if (!set.isEmpty()) {
                valueSets.add(set);
                paramJSONArrayCopy.add(obj);
            }
        }
        // 生成参数值的笛卡尔积
        Set<List<JSONObject>> cartesianProduct = Sets.cartesianProduct(valueSets);
        for (List<JSONObject> combination : cartesianProduct) {
            JSONArray ja = new JSONArray();
            for (int i = 0; i < paramJSONArrayCopy.size(); i++) {
                JSONObject jsonObject = paramJSONArrayCopy.get(i);
                // 维度编码
                String dimensionNumber = jsonObject.getString("dimensionNumber");
                // 维度来源编码
                String dimensionSource = jsonObject.getString("dimensionSource");
                // 参数名称
                String indexParamName = jsonObject.getString("name");
                JSONArray array = new JSONArray();
                // Each value is cloned so that combinations sharing a value do not share the
                // object.
                JSONObject valueJSONObject = combination.get(i).clone();
                array.add(valueJSONObject);
                JSONObject paramItem = new JSONObject();
                paramItem.put("name", jsonObject.getString("name"));
                paramItem.put("dimension_number", jsonObject.getString("dimensionNumber"));
                paramItem.put("dimension_source", jsonObject.getString("dimensionSource"));
                paramItem.put("value", array);
                ja.add(paramItem);
            }
            list.add(ja);
        }
        return list;
    }

    /**
     * 组装期间参数，并与其它参数组合生成结果项。
     *
     * @param periodObject 期间参数对象，包含期间值的ID和名称。
     * @param indexInfo    指标信息对象，包含指标的操作类型。
     * @param indexValue   指标对象。
     * @param list         非期间参数的组合列表。
     * @param resultArray  结果数组，用于添加处理后的结果项。
     * @param periodKey    期间维度编码。
     */
    private static void addPeriodResultOnject(JSONObject periodObject, JSONObject indexInfo, JSONObject indexValue, JSONArray list, JSONArray resultArray, String periodKey) {
        // Builds the period entry once, copying only the id and name of each value. It then writes
        // one result per combination, with the period entry first, followed by copies of the
        // combination's entries. Each result gets its own copy of the period entry and of the
        // indicator object. With no period entry, results carry only the other parameters.
        JSONObject periodItem = new JSONObject();
        // 如果期间参数对象不为空，则构造期间参数信息
        if (Objects.nonNull(periodObject)) {
            JSONArray valueArray = new JSONArray();
            // 遍历期间值数组，构造值数组
            for (int p = 0; p < periodObject.getJSONArray("value").size(); p++) {
                JSONObject jsonObject = periodObject.getJSONArray("value").getJSONObject(p);
                JSONObject periodObj = new JSONObject();
                periodObj.put("id", jsonObject.getString("id"));
                periodObj.put("name", jsonObject.getString("name"));
                valueArray.add(periodObj);
            }
            // 填充期间参数信息
            periodItem.put("name", periodObject.getString("name"));
            periodItem.put("dimension_number", periodObject.getString("dimensionNumber"));
            periodItem.put("dimension_source", periodObject.getString("dimensionSource"));
            periodItem.put("value", valueArray);
        }
        // 遍历参数组合列表，构造结果项
        for (Object v : list) {
            // 构造结果对象
            JSONObject resultObject = new JSONObject();
            resultObject.put("index", indexValue.clone());
            resultObject.put("operateType", indexInfo.getString("operateType"));
            resultObject.put("periodKey", periodKey);
            JSONArray jsonArray = new JSONArray();
            // 如果期间参数信息不为空，则添加到结果列表中
            if (!periodItem.isEmpty()) {
                jsonArray.add(JSONObject.parseObject(JSON.toJSONString(periodItem)));
            }
            JSONArray v1 = (JSONArray) v;
            // 合并其他参数
            jsonArray.addAll(JSONArray.parseArray(JSON.toJSONString(v1)));
            // 完善结果对象信息
            resultObject.put("list", jsonArray);
            // 添加结果对象到结果数组中
            resultArray.add(resultObject);
        }
    }
}
