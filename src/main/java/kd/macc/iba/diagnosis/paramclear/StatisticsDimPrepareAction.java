/*
 * Prepares the statistical dimension choices for a diagnosis chat step. It resolves each confirmed
 * indicator to one or more enabled agent index records and keeps only the dimensions that all of
 * those records share. For each indicator it returns serialized maps, keyed by indicator id, that
 * link each dimension number to its source key, name and role code, along with default totals and
 * a readable dimension list. getIndexList feeds getDimensions, whose filled id sets drive the
 * dimension query. If an indicator has no shared organization or period dimension, sendErrorMsg
 * reports this to the chat and the action stops.
 */
package kd.macc.iba.diagnosis.paramclear;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.cache.DiagnosisLocalCache;
import kd.macc.iba.diagnosis.chat.ChatMsgSender;
import kd.macc.iba.diagnosis.chat.model.ChatHistoryDetail;
import kd.macc.iba.diagnosis.enums.IndexCodeEnum;
import kd.macc.iba.diagnosis.enums.IndexEnum;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.enums.TagVectorEnum;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.helper.ChainThinkingHelper;
import kd.macc.iba.diagnosis.helper.ChatHistoryHelper;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.ErrorMsg;
import kd.macc.iba.diagnosis.param.TaskFlowParam;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.enums.DimensionTypeEnum;

public class StatisticsDimPrepareAction implements IGPTAction {
    private final static Log log = LogFactory.getLog(StatisticsDimPrepareAction.class);

    /**
     * Returns statisticsParam, statisticsdimresult and allDimensionTypeMap on success. On error it
     * returns only a "code" entry.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
        log.info("action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));

        TaskFlowParam taskFlowParam = new TaskFlowParam(inputParam);

        // Boolean.parseBoolean treats null and anything but "true" (any case) as false. So a
        // missing isSatisfy also switches the source to indexParamConfirm.
        String isSatisfy = inputParam.get("isSatisfy");
        String indexParam = inputParam.get("indexParam");

        //发送思维链消息
        ChainThinkingHelper.sendChainThinkingMsg(taskFlowParam.getChatSessionId(), ThinkCategoryType.STATISTIC_DIMENSION);

        // 用户不满意时
        if (!Boolean.parseBoolean(isSatisfy)) {
            indexParam = inputParam.get("indexParamConfirm");
        }

        JSONArray items = JSONArray.parseArray(indexParam);
        // Every element is cast to JSONObject and is expected to carry a "title" object with id
        // and name, plus a "tagName". The list is cached before any indicator is checked, so it is
        // stored even when the action later returns an error.
        List<JSONObject> indexInfos = items.stream().map(v -> (JSONObject) v).collect(Collectors.toList());

        //缓存
        DiagnosisLocalCache.put("IndexClear" + taskFlowParam.getChatSessionId(), indexInfos);

        Map<String,String> resultMap = new HashMap<>(4);
        //返回值
        JSONObject statisticsParamObj = new JSONObject();

        //指标维度
        JSONArray statisticsdimresult = new JSONArray(8);
        //维度类型，循环指标叠加
        Map<String, String> allDimensionTypeMap = new HashMap<>(8);

        // 支持查询的维度类型
        Set<String> supportDimTypeSet = Sets.newHashSet(DimensionTypeEnum.PERIOD.getCode(), DimensionTypeEnum.ASSISTANTDATA.getCode(), DimensionTypeEnum.DATABASE.getCode());

        // Each indicator is handled on its own and gets its own dimension sets. Only
        // allDimensionTypeMap builds up across iterations.
        for (JSONObject jsonObject : indexInfos) {
            JSONObject titleObj = jsonObject.getJSONObject("title");
            String indexId = titleObj.getString("id");
            // An indicator with an empty id is left out of every output.
            if (StringUtils.isEmpty(indexId)) {
                continue;
            }

            JSONObject sPObjJSONObj = new JSONObject();
            JSONObject statisticsdim = new JSONObject();
            String tagName = jsonObject.getString("tagName");
            statisticsdim.put("index_name", tagName);

            String indexName = titleObj.getString("name");
            List<DynamicObject> queryIndexDyList = getIndexList(indexId, indexName);

            Set<Long> allDimIds = new HashSet<>();
            Set<Long> optionalDimIds = new HashSet<>();
            Set<Long> necessaryDimIds = new HashSet<>();
            Set<Long> orgDimIds = new HashSet<>();
            Set<Long> periodDimIds = new HashSet<>();

            // The five sets are output parameters that getDimensions fills and then trims to the
            // dimensions shared by every index record. The returned object holds default totals
            // keyed by dimension number.
            JSONObject dimensionsDefaultValues = getDimensions(queryIndexDyList, orgDimIds, periodDimIds, allDimIds, optionalDimIds, necessaryDimIds);

            // Returning here discards what was built for earlier indicators, so the result holds
            // only the error code. An indicator that resolves to no index records also ends here,
            // because its sets stay empty.
            if (allDimIds.isEmpty() || orgDimIds.isEmpty() || periodDimIds.isEmpty()) {
                String errorMsg = "请联系管理员检查本次查询的指标是否在相同的分析体系中，以及是否有共同的维度交集。";
                sendErrorMsg(taskFlowParam, errorMsg, resultMap);

                log.info("action: {}, result：{}", action, SerializationUtils.toJsonString(resultMap));
                return resultMap;
            }

            List<QFilter> qFilters = new ArrayList<>(8);
            qFilters.add(new QFilter("id", "in", allDimIds));
            qFilters.add(new QFilter("dimensiontype", "in", supportDimTypeSet));
            // The type filter means that dimensions of other types drop out, even when every index
            // record shares them.
            Map<Object, DynamicObject> allDimMap = BusinessDataServiceHelper.loadFromCache("iba_dimension", qFilters.toArray(new QFilter[0]));

            Map<String, String> dimensionMap = new HashMap<>(8);
            Map<String, String> dimensionNameMap = new HashMap<>(8);
            Set<String> optionalDimensionNumber = new HashSet<>();
            //维度类型：10=非必选，9=必选，0=机构，1=期间
            Map<String, String> dimensionTypeMap = new HashMap<>(8);
            List<String> valueDimensions = new ArrayList<>(8);
            Map<String, String> periodDimensionMap = new HashMap<>(periodDimIds.size());
            for (DynamicObject dimDy : allDimMap.values()) {
                String dimType = dimDy.getString("dimensiontype");
                if (!supportDimTypeSet.contains(dimType)) {
                    continue;
                }
                // Assistant-data dimensions are keyed by the assistant source id with a prefix.
                // For example, source id 42 gives "assistantsource42". Period and database
                // dimensions use the dimensionsource id as it stands.
                String dimensionSourceKey = !DimensionTypeEnum.DATABASE.getCode().equals(dimType) && !DimensionTypeEnum.PERIOD.getCode().equals(dimType)
                        ? "assistantsource" + dimDy.getDynamicObject("assistantsource")
                        .getLong("id")
                        : dimDy.getDynamicObject("dimensionsource").getString("id");
                String dimensionNumber = dimDy.getString("number");
                String dimensionName = dimDy.getString("name");
                // Shown to the user as "number(name)", for example "D01(Region)".
                String valueDimension = dimensionNumber + "(" + dimensionName + ")";
                valueDimensions.add(valueDimension);


                long dimId = dimDy.getLong("id");
                dimensionNameMap.put(dimensionNumber, dimensionName);
                dimensionMap.put(dimensionNumber, dimensionSourceKey);
                // The checks run in order and each one overwrites the last, so the role code
                // follows the priority period > organization > necessary > optional. A dimension
                // found both as necessary and as period ends up as "1". It still stays in
                // optionalDimensionNumber if it was also marked optional.
                if (optionalDimIds.contains(dimId)) {
                    optionalDimensionNumber.add(dimensionNumber);
                    dimensionTypeMap.put(dimensionNumber, "10");
                }
                if (necessaryDimIds.contains(dimId)) {
                    dimensionTypeMap.put(dimensionNumber, "9");
                }
                if (orgDimIds.contains(dimId)) {
                    dimensionTypeMap.put(dimensionNumber, "0");
                }
                if (periodDimIds.contains(dimId)) {
                    dimensionTypeMap.put(dimensionNumber, "1");
                    periodDimensionMap.put(dimensionNumber, dimensionName);
                }
            }

            // The same dimension number under a later indicator overwrites the code set by an
            // earlier one.
            allDimensionTypeMap.putAll(dimensionTypeMap);
            sPObjJSONObj.put("dimensionTypeMap", SerializationUtils.toJsonString(dimensionTypeMap));
            sPObjJSONObj.put("dimensionMapStr", SerializationUtils.toJsonString(dimensionMap));
            sPObjJSONObj.put("optionalDimensionNumberStr", SerializationUtils.toJsonString(optionalDimensionNumber));
            sPObjJSONObj.put("dimensionNameMapStr", SerializationUtils.toJsonString(dimensionNameMap));
            sPObjJSONObj.put("periodDimensionMap", SerializationUtils.toJsonString(periodDimensionMap));
            sPObjJSONObj.put("dimensionsDefaultValues", dimensionsDefaultValues.toJSONString());


            // A repeated indicator id overwrites its entry here, while statisticsdimresult keeps
            // one entry per occurrence.
            statisticsParamObj.put(indexId, sPObjJSONObj);
            statisticsdim.put("dimensions", valueDimensions);
            statisticsdimresult.add(statisticsdim);
        }

        resultMap.put("statisticsParam", statisticsParamObj.toJSONString());
        resultMap.put("statisticsdimresult", statisticsdimresult.toJSONString());
        resultMap.put("allDimensionTypeMap", JSON.toJSONString(allDimensionTypeMap));

        log.info("action: {}, result：{}", action, SerializationUtils.toJsonString(resultMap));
        return resultMap;
    }

    /**
     * Picks index records by indexId. "0" takes all enabled records except capacity "07". "1"
     * takes the capacity whose IndexEnum name equals capacityName. A tag-vector id takes every tag
     * group that contains it. Any other value is looked up as a record id. An empty list means
     * nothing matched.
     */
    private List<DynamicObject> getIndexList(String indexId, String capacityName) {
        Map<Object, DynamicObject> allIndexList = BusinessDataServiceHelper.loadFromCache("iba_agentindex", new QFilter("enable", "in", "1").toArray());
        List<DynamicObject> allCapacityIndexList = allIndexList.values().stream()
                .filter(obj -> !"07".equals(obj.getString("capacity")))
                .collect(Collectors.toList());

        // Both groupings are built from the full enabled set, so the "07" exclusion applies only
        // to the "0" case.
        Map<String, List<DynamicObject>> capacityIndexMap = allIndexList.values().stream().collect(Collectors.groupingBy(dy -> dy.getString("capacity")));
        Map<String, List<DynamicObject>> tagIndexMap = allIndexList.values().stream().collect(Collectors.groupingBy(dy -> dy.getString("tag")));


        List<DynamicObject> resultIndexList = new ArrayList<>(16);
        if (indexId.equals("0")) {
            resultIndexList.addAll(allCapacityIndexList);
        } else if (indexId.equals("1")) {
            // An unmatched capacityName gives an empty code, so the lookup finds no group and no
            // records are added.
            String capacityCode = IndexEnum.DIMENSION_ENUMS.stream().filter(v -> capacityName.equals(v.getName())).map(IndexEnum::getCode).findFirst().orElse("");
            List<DynamicObject> indexList = capacityIndexMap.get(capacityCode);
            if (CollectionUtils.isNotEmpty(indexList)) {
                resultIndexList.addAll(indexList);
            }

        } else {
            // Any id other than "0" or "1" must parse as a long.
            TagVectorEnum tagVector = TagVectorEnum.getById(Long.parseLong(indexId));
            if (tagVector != null) {
                for (Map.Entry<String, List<DynamicObject>> entry : tagIndexMap.entrySet()) {
                    // The tag value is split on commas and each part is compared whole. Tag vector
                    // id 5 selects groups whose tag is "5" or "5,8", but not "15".
                    if (Arrays.stream(entry.getKey().split(",")).map(String::trim).anyMatch(String.valueOf(tagVector.getId())::equals)) {
                        resultIndexList.addAll(entry.getValue());
                    }
                }
            } else {
                // The id is parsed to a Long and used as the key into the cached map.
                DynamicObject index = allIndexList.get(Long.parseLong(indexId));
                if (index != null) {
                    resultIndexList.add(index);
                }
            }
        }
        return resultIndexList;
    }


    /**
     * Sorts every dimension row of every index record by its necessity type into the organization,
     * period, necessary (ANALYSIS) or optional set. It then removes ids not found on every record.
     * An empty input returns an empty object and leaves all sets empty.
     */
    private JSONObject getDimensions(List<DynamicObject> indexDyList, Set<Long> orgDimIds, Set<Long> periodDimIds, Set<Long> allDimIds,
                                     Set<Long> optionalDimIds, Set<Long> necessaryDimIds) {
        JSONObject necessaryDefaultValue = new JSONObject();
        if (CollectionUtils.isEmpty(indexDyList)) {
            return necessaryDefaultValue;
        }

        Map<Long, AtomicInteger> dimIdCountMap = new HashMap<>();
        for (DynamicObject indexDy : indexDyList) {
            DynamicObjectCollection dimDyCol = indexDy.getDynamicObjectCollection("dimentry");
            for (DynamicObject dimDy : dimDyCol) {
                // The same dimension can land in different sets when index records classify it
                // differently.
                long dimensionId = dimDy.getLong("dimension.id");
                String dimNessType = dimDy.getString("dimnesstype");
                if (DimensionNecessityEnum.ORG.getCode().equals(dimNessType)) {
                    orgDimIds.add(dimensionId);
                } else if (DimensionNecessityEnum.PERIOD.getCode().equals(dimNessType)) {
                    periodDimIds.add(dimensionId);
                } else if (DimensionNecessityEnum.ANALYSIS.getCode().equals(dimNessType)) {
                    // 缺省值
                    String dimTotalDesc = dimDy.getString("dimtotaldesc");
                    String dimTotalValue = dimDy.getString("dimtotalvalue");
                    // A default is recorded only when both the value and the description are
                    // non-empty. A later row with the same dimension number replaces an earlier
                    // one. Defaults are not trimmed by the shared-dimension filter below.
                    if (StringUtils.isNotEmpty(dimTotalValue) && StringUtils.isNotEmpty(dimTotalDesc)) {
                        String dimensionNumber = dimDy.getString("dimension.number");
                        JSONObject valueObj = new JSONObject();
                        valueObj.put("dimtotalvalue", dimTotalValue);
                        valueObj.put("dimtotaldesc", dimTotalDesc);
                        necessaryDefaultValue.put(dimensionNumber, valueObj);
                    }

                    necessaryDimIds.add(dimensionId);
                } else {
                    optionalDimIds.add(dimensionId);
                }

                allDimIds.add(dimensionId);
                // This counts rows, not distinct records, across all index records for each
                // dimension id.
                dimIdCountMap.computeIfAbsent(dimensionId, k -> new AtomicInteger()).incrementAndGet();
            }
        }

        // Ids whose count differs from the number of records are removed. With 3 records, a
        // dimension seen on 2 has count 2 ≠ 3 and is dropped, while one seen on all 3 is kept.
        int indexCount = indexDyList.size();

        // 只保留所有指标共有的维度
        orgDimIds.removeIf(dimId -> dimIdCountMap.get(dimId).get() != indexCount);
        periodDimIds.removeIf(dimId -> dimIdCountMap.get(dimId).get() != indexCount);
        optionalDimIds.removeIf(dimId -> dimIdCountMap.get(dimId).get() != indexCount);
        necessaryDimIds.removeIf(dimId -> dimIdCountMap.get(dimId).get() != indexCount);
        allDimIds.removeIf(dimId -> dimIdCountMap.get(dimId).get() != indexCount);

        return necessaryDefaultValue;
    }


    /**
     * Marks resultMap with the error code and sends the message to the chat session as a
     * one-element ErrorMsg list. It then records the same JSON in chat history as a robot answer
     * for this run.
     */
    private void sendErrorMsg(TaskFlowParam taskFlowParam, String errorMsg, Map<String, String> resultMap) {
        resultMap.put("code", IndexCodeEnum.ERROR.getCode());

        List<AgentMsg> msgList = Collections.singletonList(new ErrorMsg(errorMsg));
        String msg = JSON.toJSONString(msgList);

        ChatMsgSender.sendMsg(taskFlowParam.getChatSessionId(), msg);

        ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot", msg, taskFlowParam.getRunId(), MsgTypeEnum.ANSWER);
        ChatHistoryHelper.addChatHistoryDetail(taskFlowParam.getIdentifyType(), chatDetail);
    }
}
