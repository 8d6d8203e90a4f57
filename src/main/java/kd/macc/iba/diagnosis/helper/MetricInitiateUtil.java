/*
 * Turns a natural-language metric request into data fetches and render jobs. metricQuery groups
 * the dimension combinations by index and builds per-index dimension lookups. assembleParam then
 * picks an agent for each index, and batchRequest fetches rows per agent. For FIA it also checks
 * and narrows permissions and validates the asked index. Failures become rows carrying an "error"
 * key; handleErrorMessage turns them into user text, and render queues the rows per agent before
 * starting the render queue. Several steps mutate the shared JSON parameter objects in place, so
 * later steps see earlier edits.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.AgentEnum;
import kd.macc.iba.diagnosis.enums.IndexErrorEnum;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;
import kd.macc.iba.diagnosis.enums.TagVectorEnum;
import kd.macc.iba.diagnosis.enums.VariationTypeEnum;
import kd.macc.iba.diagnosis.render.InvokeRenderHelper;
import kd.macc.iba.faf.bservice.perm.DataPermTypeEnum;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermission;
import kd.macc.iba.faf.bservice.perm.service.dto.UserDimMemPermission;
import kd.macc.iba.faf.util.PermissionUtil;

/**
 * 指标数据提取
 */
public class MetricInitiateUtil {



    /**
     * Used only by dataFIACheck to log the rows it returns.
     */
    private static final Log logger = LogFactory.getLog(MetricInitiateUtil.class);






    /**
     * Entry point: copies the request, groups it per index, assigns agents, fetches, collects
     * error text, saves the untouched original request as history and hands rows plus error text
     * to render.
     */
    public static void metricQuery(JSONObject param) {
        JSONObject queryParam = JSONObject.parseObject(JSON.toJSONString(param));
        JSONArray dimensionParams = queryParam.getJSONArray("dimensionParams");
        JSONObject dimensionTypeMap = queryParam.getJSONObject("allDimensionTypeMap");
        JSONObject statisticsMap = queryParam.getJSONObject("statisticsMap");
        String runId = queryParam.getString("runId");
        String chatSessionId = queryParam.getString("chatSessionId");
        String identifyType = queryParam.getString("identifyType");
        String userInput = queryParam.getString("userInput");

        // Keyed by index name plus id; every dimension combination for the same index ends up in
        // one entry's "list".
        Map<String, JSONObject> paramMap = handleParamMap(dimensionParams);

        // Keyed by index id; assembleParam needs an entry for every id handled here, which holds
        // because both read the same dimensionParams.
        JSONObject statisticsParam = buildStatisticsParamObj(dimensionParams, dimensionTypeMap);
        // The first argument is always an empty object here, so no index gets a
        // "statisticsDimensionArray" array.
        Map<AgentEnum, List<JSONObject>> multiParamMap = assembleParam(new JSONObject(), paramMap,
                statisticsMap, dimensionTypeMap, statisticsParam);
        // Receives data rows and error rows from every agent, each tagged with its agent code by
        // batchRequest.
        List<Map<String, Object>> allDatas = new ArrayList<>(paramMap.size());
        Map<AgentEnum, List<Map<String, Object>>> errorMap = new HashMap<>(1);

        //分批次请求返回数据
        batchRequest(multiParamMap, allDatas, errorMap);
        // Built before grouping; FIA errors add no text here, since their error rows are rendered
        // with the data instead.
        StringBuilder errorInfos = handleErrorMessage(errorMap);
        Map<AgentEnum, List<Map<String, Object>>> dataMap = new HashMap<>(1);
        allDatas.stream().forEach(v -> {
            // Every row, error rows included, was tagged with "agentenum" in batchRequest, so rows
            // regroup under the agent that fetched them.
            AgentEnum agentenum = AgentEnum.getEnumByCode(v.get("agentenum") + "");

            dataMap.computeIfAbsent(agentenum, k -> new ArrayList<>()).add(v);
        });

        // Saves the original request, not the mutated copy.
        ChatHistoryHelper.saveParamHistory(JSON.toJSONString(param));

        //进入可视化队列
        render(userInput, dataMap, chatSessionId, runId, identifyType, statisticsMap, statisticsParam,
                errorInfos.toString());
    }

    /**
     * Queues render jobs per agent, then starts the queue with the combined error text; all jobs
     * must be queued before startBizAgentQueue runs. OPFR gets one job with all rows, FIA one job
     * per analysis type, and every other agent one job per row.
     */
    public static void render(String userInput, Map<AgentEnum, List<Map<String, Object>>> dataMap,
                              String chatSessionId, String runId, String identifyType, JSONObject statisticsMap,
                              JSONObject statisticsParam, String errorMsg) {
        dataMap.forEach((k, v) -> {
            switch (k) {
                case OPFR:
                    // One job carries every OPFR row, error rows included.
                    InvokeRenderHelper.addBizAgentQueue(
                            new BizRenderInfo(chatSessionId, runId, identifyType, userInput,
                                    k, v));
                    break;
                // 根据分析类型分组
                case FIA:
                    // FIA jobs also get statisticsMap and statisticsParam, so each analysis-type
                    // group can use the statistic settings and dimension lookups.
                    Map<Object, List<Map<String, Object>>> group = v.stream().collect(
                            Collectors.groupingBy(e -> Optional.ofNullable(e.get("analysis_type")).orElse("")));
                    group.forEach((key, value) -> InvokeRenderHelper.addBizAgentQueue(
                            new BizRenderInfo(chatSessionId, runId, identifyType, userInput, k, value, statisticsMap,
                                    statisticsParam)));
                    break;
                default:
                    // For example, three FCF rows become three separate jobs, each holding a
                    // single-element list.
                    v.forEach(item -> InvokeRenderHelper.addBizAgentQueue(
                            new BizRenderInfo(chatSessionId, runId, identifyType, userInput,
                                    k, Collections.singletonList(item))));
                    break;
            }
        });
        //开始渲染
        InvokeRenderHelper.startBizAgentQueue(identifyType, chatSessionId, runId, errorMsg);
    }

    /**
     * 构造层级模型需要的参数
     *
     * @param dimensionParams 请求参数
     * @param dimensionTypeMap 指标维度类型
     * @return 构建取值范围
     */
    public static JSONObject buildStatisticsParamObj(
            JSONArray dimensionParams, JSONObject dimensionTypeMap) {
        // Result maps index id to {dimensionTypeMap, dimensionMapStr, dimensionNameMapStr}, each
        // stored as a JSON string. A repeated id overwrites the earlier entry, so only the last
        // combination's dimensions survive.
        JSONObject statisticsParamObj = new JSONObject();
        for (Object obj : dimensionParams) {
            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(obj));
            JSONObject index = jsonObject.getJSONObject("index");
            // The id of the nested "index" object is the key; a missing "index" throws here.
            String id = index.getString("id");

            Map<String, String> dimensionMap = new HashMap<>(8);
            Map<String, String> dimensionNameMap = new HashMap<>(8);
            JSONArray list = jsonObject.getJSONArray("list");
            for (Object value : list) {
                JSONObject dimension = (JSONObject) value;
                String dimensionNumber = dimension.getString("dimension_number");
                String dimensionSource = dimension.getString("dimension_source");
                String dimensionName = dimension.getString("name");


                // For a dimension_number seen twice in one list, the later name and source win.
                dimensionNameMap.put(dimensionNumber, dimensionName);
                dimensionMap.put(dimensionNumber, dimensionSource);
            }
            JSONObject sPObjJSONObj = new JSONObject();
            // The same whole dimensionTypeMap is copied into every index entry.
            sPObjJSONObj.put("dimensionTypeMap", SerializationUtils.toJsonString(dimensionTypeMap));
            sPObjJSONObj.put("dimensionMapStr", SerializationUtils.toJsonString(dimensionMap));
            sPObjJSONObj.put("dimensionNameMapStr", SerializationUtils.toJsonString(dimensionNameMap));

            statisticsParamObj.put(id, sPObjJSONObj);
        }
        return statisticsParamObj;
    }

    /**
     * Merges request entries that share index name and id. For example, two entries for index name
     * N with id 7 yield key "N7" with list [{items:first list},{items:second list}]. operateType
     * and periodKey come from the first entry only.
     */
    public static Map<String, JSONObject> handleParamMap(JSONArray resultArray) {
        Map<String, JSONObject> paramMap = new HashMap<>(8);
        for (int i = 0; i < resultArray.size(); i++) {
            //1 构造indexInfo
            JSONObject jsonObject = resultArray.getJSONObject(i);

            String agentIndexId = jsonObject.getJSONObject("index").getString("id");
            String indexKey = jsonObject.getJSONObject("index").getString("name") + agentIndexId;

            // 构造维度组合
            JSONObject param = new JSONObject();
            param.put("items", jsonObject.getJSONArray("list"));

            // Later entries only add their items; their own operateType and periodKey are dropped.
            if (paramMap.containsKey(indexKey)) {
                JSONObject paramJson = paramMap.get(indexKey);
                JSONArray list = paramJson.getJSONArray("list");
                list.add(param);
            } else {
                // "list" holds {items} wrappers, not raw dimensions; nullErrorHandler and
                // validatePermission read it in that shape.
                JSONObject paramJson = new JSONObject();
                paramJson.put("index", jsonObject.getJSONObject("index"));
                paramJson.put("operateType", jsonObject.getString("operateType"));
                paramJson.put("periodKey", jsonObject.getString("periodKey"));

                JSONArray list = new JSONArray();
                list.add(param);

                paramJson.put("list", list);

                paramMap.put(indexKey, paramJson);
            }
        }
        return paramMap;
    }

    /**
     * Chooses an agent for each grouped index and enriches its param object in place with
     * statistic, dimensionMap, sceneType, dimensionTypeMap and statisticsDimensionArray. Indexes
     * whose statistic has analysis_type "attribution_analysis" are left out entirely.
     */
    public static Map<AgentEnum, List<JSONObject>> assembleParam(JSONObject statisticsDimensionMap,
                                                                 Map<String, JSONObject> paramMap, JSONObject statisticsMap, JSONObject dimensionTypeMap,
                                                                 JSONObject statisticsParam) {
        Map<AgentEnum, List<JSONObject>> multiParamMap = new HashMap<>(2);

        Set<Map.Entry<String, JSONObject>> entries = paramMap.entrySet();
        for (Map.Entry<String, JSONObject> entry : entries) {
            String indexId = entry.getKey();
            JSONObject jsonObject = entry.getValue();
            // OFA is the fallback whenever no scene below picks another agent.
            AgentEnum agentEnum = AgentEnum.OFA;

            JSONObject index = jsonObject.getJSONObject("index");
            String id = index.getString("id");

            //统计口径
            JSONObject statisticObj = statisticsMap.getJSONObject(id);
            // The statistic may be absent; the index is then still processed and "statistic" is
            // stored as null.
            if (Objects.nonNull(statisticObj)) {
                String analysis_type = statisticObj.getString("analysis_type");
                // Skipped indexes get no agent, so they are never fetched or rendered.
                if ("attribution_analysis".equals(analysis_type)) {
                    continue;
                }
            }

            //取值范围
            JSONObject indexInfo = statisticsParam.getJSONObject(id);
            // The value was stored as a JSON string; fastjson's getJSONObject parses it back into
            // an object.
            JSONObject dimensionMap = indexInfo.getJSONObject("dimensionMapStr");


            // operateType "1" maps to scene 1 and anything else, including null, to scene 2; the
            // id checks below can override this.
            String sceneType = "1".equals(jsonObject.getString("operateType")) ? "1" : "2";
            // Id "0" forces scene 4 and id "1" scene 3. Any other id must parse as a long and
            // becomes scene 5 if it matches a TagVectorEnum id.
            switch (index.getString("id")) {
                case "0":
                    sceneType = "4";
                    break;
                case "1":
                    sceneType = "3";
                    break;
                default:
                    List<TagVectorEnum> collect = TagVectorEnum.TAG_ENUMS.stream()
                            .filter(v -> Long.valueOf(index.getString("id")).equals(v.getId()))
                            .collect(Collectors.toList());
                    if (collect.size() > 0) {
                        sceneType = "5";
                    }
                    break;
            }
            //场景  1：本期、同比  2：环比  3：内置固定查询组合  4：自定义自由组合
            switch (sceneType) {
                // Scenes 1 and 2 both go to FIA.
                case "1":
                case "2":
                    agentEnum = AgentEnum.FIA;
                    break;
                case "3":
                    String indexName = index.getString("name");
                    // Scene 3 picks the agent from localized keywords found in the index name,
                    // tested in this order; the first match wins and a name matching none stays
                    // OFA.
                    if (indexName.contains(ResManager.loadKDString("盈利", "FecthIndexNewUtil_0", "macc-iba-formplugin", new Object[0]))) {
                        agentEnum = AgentEnum.FPA;
                    } else if (indexName.contains(ResManager.loadKDString("偿债", "FecthIndexNewUtil_1", "macc-iba-formplugin", new Object[0]))) {
                        agentEnum = AgentEnum.FSA;
                    } else if (indexName.contains(ResManager.loadKDString("资产", "FecthIndexNewUtil_2", "macc-iba-formplugin", new Object[0]))) {
                        agentEnum = AgentEnum.FAQ;
                    } else if (indexName.contains(ResManager.loadKDString("成长能力", "FecthIndexNewUtil_3", "macc-iba-formplugin", new Object[0]))) {
                        agentEnum = AgentEnum.FGA;
                    } else if (indexName.contains(ResManager.loadKDString("营运能力", "FecthIndexNewUtil_4", "macc-iba-formplugin", new Object[0]))) {
                        agentEnum = AgentEnum.FOP;
                    } else if (indexName.contains(ResManager.loadKDString("现金流", "FecthIndexNewUtil_5", "macc-iba-formplugin", new Object[0]))) {
                        agentEnum = AgentEnum.FCF;
                    }
                    break;
                case "5":
                    agentEnum = AgentEnum.OPFR;
                    break;
                // Scene 4 and any unknown scene keep OFA.
                case "4":
                default:

                    break;
            }

            // These keys are read later: "statistic" by batchRequest and validatePermission, and
            // "dimensionMap" for dimension sources in validatePermission.
            jsonObject.put("statistic", statisticObj);
            jsonObject.put("dimensionMap", dimensionMap);
            jsonObject.put("sceneType", sceneType);
            jsonObject.put("dimensionTypeMap", dimensionTypeMap);
            // Null unless statisticsDimensionMap has an array for this id.
            jsonObject.put("statisticsDimensionArray", statisticsDimensionMap.getJSONArray(id));

            // Keeps the order in which paramMap yields its entries within each agent.
            multiParamMap.computeIfAbsent(agentEnum, k -> new ArrayList<>(8)).add(jsonObject);
        }
        return multiParamMap;
    }

    /**
     * For each agent and each index param, fetches rows and appends them, error rows included, to
     * allDatas. Each agent's error rows also go into errorMap under that agent; agents with no
     * errors get no key.
     */
    public static void batchRequest(Map<AgentEnum, List<JSONObject>> multiParamMap,
                                    List<Map<String, Object>> allDatas, Map<AgentEnum, List<Map<String, Object>>> errorMap) {
        multiParamMap.forEach((k, v) -> {
            List<Map<String, Object>> errorDatas = new ArrayList<>(1);
            for (int i = 0; i < v.size(); i++) {
                JSONObject indexParam = v.get(i);
                JSONObject statistic = indexParam.getJSONObject("statistic");
                //校验权限
                boolean havePermission = true;
                // Only FIA checks permissions. A passing check may have narrowed the combinations
                // and added statistic dimensions in place, and the fetch below reads that narrowed
                // param.
                if (AgentEnum.FIA == k) {
                    havePermission = validatePermission(indexParam);
                }
                List<Map<String, Object>> fetchedData = new ArrayList<>(10);
                if (havePermission) {
                    // Without permission nothing is fetched, so fetchedData stays the empty
                    // mutable list and can take the error row.
                    fetchedData = DataFetchUtil.fetchDataFromInputNew(indexParam);
                }
                //校验取数返回是否有值

                if (AgentEnum.FIA == k && havePermission) {
                    // Replaces the list: rows lacking the asked index become NOT_FIND error rows,
                    // and existing error rows are moved to the end.
                    fetchedData = dataFIACheck(fetchedData);
                }

                //无权限或为空
                if (!havePermission) {
                    // A permission failure yields exactly one NO_PERMI row for this index.
                    Map<String, Object> error = new HashMap<>(4);
                    error.put("error", IndexErrorEnum.NO_PERMI.getValue());
                    error.put("errorMsg",
                            ResManager.loadKDString("没有当前维度组合的权限，无法进行数据查询。",
                                    "MetricInitiateUtil_0", "macc-iba-business", new Object[0]));
                    fetchedData.add(error);
                } else if (fetchedData.isEmpty()) {
                    // An empty result becomes one NEED_MSG row naming the requested combinations.
                    Map<String, Object> error = nullErrorHandler(fetchedData, indexParam);
                    fetchedData.add(error);
                }
                //错误收集
                List<Map<String, Object>> errorList = fetchedData.stream()
                        .filter(it -> it.containsKey("error"))
                        .collect(Collectors.toList());
                // Gathers error rows from every index of this agent, including NOT_FIND rows made
                // by dataFIACheck.
                errorDatas.addAll(errorList);

                //添加catagory，用于选择AGENT
                fetchedData.forEach(it -> {
                    // The agent code tag lets metricQuery regroup rows, and analysis_type lets
                    // render split FIA rows; rows of an index with no statistic get no
                    // analysis_type.
                    it.put("agentenum", k.getCode());
                    if (!Objects.isNull(statistic)) {
                        it.put("analysis_type", statistic.getString("analysis_type"));
                    }
                });

                allDatas.addAll(fetchedData);

            }
            // An empty errorMap entry is never created, so handleErrorMessage only sees agents
            // with failures.
            if (errorDatas.size() > 0) {
                errorMap.put(k, errorDatas);
            }
        });
    }

    private static Map<String, Object> nullErrorHandler(List<Map<String, Object>> fetchedData,
                                                        JSONObject indexInfo) {
        Map<String, Object> errorMap = new HashMap<>(1);
        errorMap.put("error", IndexErrorEnum.NEED_MSG.getValue());
        //查询到空值的处理
        JSONObject index = indexInfo.getJSONObject("index");

        JSONArray list = indexInfo.getJSONArray("list");

        String indexName = index.getString("name");
        String errorInfo = ResManager.loadKDString(
                "抱歉，由于缺乏具体的财务数据，无法为您提供%s的相关数据。"
                        + "您可以查阅相关资料或使用数据分析工具来完成这一任务。",
                "FecthIndexNewUtil_6", "macc-iba-business", new Object[0]);
        // Reads the {items:[{value:[{name}]}]} shape produced by handleParamMap and possibly
        // narrowed by validatePermission.
        StringJoiner sj = new StringJoiner("、");
        for (int i = 0; i < list.size(); i++) {
            JSONObject dimension = list.getJSONObject(i);
            JSONArray items = dimension.getJSONArray("items");
            String dimensionStr = (String) items.stream().map(v -> {
                JSONObject v1 = (JSONObject) v;
                JSONArray value = v1.getJSONArray("value");

                String name = (String) value.stream().map(e -> ((JSONObject) e).getString("name"))
                        .collect(Collectors.joining());
                return name;
            }).collect(Collectors.joining());
            sj.add(dimensionStr);
        }
        // The index name is appended right after the joined combinations, with no separator.
        String s = sj + indexName;
        errorMap.put("errorMsg",
                String.format(errorInfo, s));
        return errorMap;
    }

    /**
     * Concatenates user-facing error text per agent. OPFR uses getProfitErrorMsg, FIA contributes
     * nothing, and all others use getErrorMsg. The agent order follows HashMap iteration, which is
     * not fixed.
     */
    public static StringBuilder handleErrorMessage(Map<AgentEnum, List<Map<String, Object>>> errorMap) {
        StringBuilder errorInfos = new StringBuilder();
        errorMap.forEach((k, v) -> {
            switch (k) {
                case OPFR:
                    StringBuilder errorMsg = new StringBuilder();
                    getProfitErrorMsg(v, errorMsg);
                    errorInfos.append(errorMsg);
                    break;
                // FIA error rows still reach render through allDatas, so no text is added for them
                // here.
                case FIA:
                    break;
                default:
                    errorInfos.append(getErrorMsg(v));
                    break;
            }
        });
        return errorInfos;
    }

    /**
     * Appends OPFR error text to errorInfos: a fixed prefix, NOT_FIND descriptions joined by "、",
     * a fixed suffix, then one line per remaining error. It also rewrites the nested "index" lists
     * of non-NOT_FIND errors in place.
     */
    private static void getProfitErrorMsg(List<Map<String, Object>> errorDatas,
                                          StringBuilder errorInfos) {
        // Everything except NOT_FIND rows, for example NO_PERMI and NEED_MSG rows.
        List<Map<String, Object>> defaultSeftErrorList = errorDatas.stream()
                .filter(e -> !IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error")))
                .collect(Collectors.toList());
        // 承接上一层value
        List<Map<String, Object>> seftErrorList = defaultSeftErrorList.stream().filter(v -> {
            // The filter has side effects, and this stream runs sequentially, so the appends
            // happen in list order.
            List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable(
                    v.get("index")).orElseGet(Collections::emptyList);
            // Despite its name, this list holds nested rows whose "error" is null; their errorMsg
            // values are appended, joined by newlines.
            List<Map<String, Object>> error = indexDatas.stream()
                    .filter(c -> Objects.isNull(c.get("error")))
                    .collect(Collectors.toList());
            List<Map<String, Object>> notError = indexDatas.stream()
                    .filter(c -> !Objects.isNull(c.get("error")))
                    .collect(Collectors.toList());
            String errorMsg1 = error.stream().map(e -> String.valueOf(e.get("errorMsg")))
                    .collect(Collectors.joining("\n"));
            errorInfos.append(errorMsg1);
            // Overwrites the nested list with only the entries that carry an error.
            v.put("index", notError);
            // Only errors that still have nested error entries are kept for the trailing lines.
            return notError.size() > 0;
        }).collect(Collectors.toList());

        // NOT_FIND rows carry a "data" map, built for example by dataFIACheck, that describes what
        // was asked.
        List<Map<String, Object>> defaultErrorList = errorDatas.stream()
                .filter(e -> IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error")))
                .collect(Collectors.toList());

        // Each description is followed by "、" so the last one can be trimmed afterwards.
        for (Map<String, Object> errorData : defaultErrorList) {

            String errorMsg = generateStringFromData(
                    (Map<String, Object>) errorData.get("data"));
            errorInfos.append(errorMsg);
            errorInfos.append("、");
        }
        //去掉多余的"、"
        if (!defaultErrorList.isEmpty()) {
            // Removes the final character of the whole buffer, meant to be the trailing "、" added
            // above.
            errorInfos.deleteCharAt(errorInfos.length() - 1);
        }
        // The prefix goes in front of everything already appended, including the nested messages
        // from the filter above.
        errorInfos.insert(0,
                ResManager.loadKDString("抱歉，由于缺乏具体的财务数据，未查询到数据。",
                        "FecthIndexNewUtil_7", "macc-iba-formplugin", new Object[0]));
        errorInfos.append(ResManager.loadKDString(
                "对应的国资委一利五率指标，您可以查阅相关资料或使用数据分析工具来完成这一任务。",
                "FecthIndexNewUtil_8", "macc-iba-formplugin", new Object[0]));
        //拼接企业二级指标
        for (Map<String, Object> errorData : seftErrorList) {
            // Each kept error's top-level errorMsg goes on its own line after the suffix.
            String errorMsg = (String) errorData.get("errorMsg");
            errorInfos.append("\n").append(errorMsg);
        }
    }

    /**
     * Builds organization + periods + other dimension values with no separators between the parts.
     * For example, org "A", period "[\"P1\",\"P2\"]" and otherDimension {k:"Y"} give "AP1、P2Y".
     */
    private static String generateStringFromData(Map<String, Object> data) {
        JSONObject otherDimension = (JSONObject) Optional.ofNullable(data.get("otherDimension")).orElseGet(() -> new JSONObject());

        // Values are concatenated in the JSONObject's own iteration order.
        String otherDStr = otherDimension.values().stream().map(e -> e + "").collect(Collectors.joining());
        String orgnazition = (String) data.get("orgnazition");
        StringBuilder period = new StringBuilder();
        if (data.containsKey("period")) {
            String periodJson = (String) data.get("period");
            // "period" is a JSON array string, as written by dataFIACheck from combineNames.
            List<String> periodArr = (List<String>) JSONArray.parse(periodJson);
            for (String s : periodArr) {
                period.append(s);
                period.append("、");
            }
            //去掉多余的"、"
            if (period.length() > 0) {
                period.deleteCharAt(period.length() - 1);
            }
        }
        // A missing organization becomes empty text; periods and other dimensions can already be
        // empty.
        if (orgnazition
                == null) {
            orgnazition = "";
        }
        return orgnazition + (period
                .toString().isEmpty() ? "" : period.toString()) + otherDStr;
    }

    /**
     * Returns custom messages joined by "<br>", then, if there are NOT_FIND rows, the shared
     * template with their descriptions joined by "，". For example, two NOT_FIND rows D1 and D2 and
     * no custom rows give the template with "D1，D2" at %s.
     */
    public static String getErrorMsg(List<Map<String, Object>> errorList) {
        List<Map<String, Object>> selfErrorList = errorList.stream()
                .filter(e -> !IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error")))
                .collect(Collectors.toList());
        // "" when no rows other than NOT_FIND exist, so msg then holds only the template part.
        String customMsg = getCustomErrorMsg(selfErrorList);

        List<Map<String, Object>> defaultErrorList = errorList.stream()
                .filter(e -> IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error")))
                .collect(Collectors.toList());
        String errorInfo = ResManager.loadKDString(
                "抱歉，由于缺乏具体的财务数据，无法为您提供%s的相关数据。"
                        + "您可以查阅相关资料或使用数据分析工具来完成这一任务。",
                "FecthIndexNewUtil_6", "macc-iba-business", new Object[0]);
        StringJoiner sb = new StringJoiner("，");

        String msg = customMsg;
        // With no NOT_FIND rows the template is left out and only the custom text is returned.
        if (defaultErrorList.size() > 0) {
            for (Map<String, Object> error : defaultErrorList) {

                String errMsg = singleErrorMsg(error);
                sb.add(errMsg);
            }
            // The template is appended straight after the custom text, with no separator.
            msg += String.format(errorInfo, sb);
        }
        return msg;
    }

    /**
     * Describes one NOT_FIND row as organization + periods + other dimensions + index. Its "data"
     * map must be present, or the get below fails.
     */
    public static String singleErrorMsg(Map<String, Object> error) {
        Map<String, Object> data = (Map<String, Object>) error.get("data");
        String index = (String) data.get("index");
        String orgnazition = (String) data.get("orgnazition");
        String changeType = (String) Optional.ofNullable(data.get("changeType")).orElseGet(() -> "");
        String period = (String) data.get("period");
        JSONObject otherDimension = (JSONObject) Optional.ofNullable(data.get("otherDimension")).orElseGet(() -> new JSONObject());
        String periodNames = "";
        // Periods are added only when "period" has text, parsed as a JSON array of strings.
        if (StringUtils.hasText(period)) {
            List<String> list = JSON.parseArray(period, String.class);
            String suffix;
            // Only the THIS_YEAR change type adds the localized year-to-date suffix to every
            // period name.
            if (VariationTypeEnum.THIS_YEAR.getName().equals(changeType)) {
                suffix = ResManager.loadKDString("年累计", "StatisticRenderUtil_19", "macc-iba-business", new Object[0]);
            } else {
                suffix = "";
            }
            // For example, periods ["P1","P2"] with THIS_YEAR give "P1<suffix>、P2<suffix>".
            periodNames = list.stream().map(e -> e + suffix).collect(Collectors.joining("、"));
        }
        String otherDStr = otherDimension.values().stream().map(e -> e + "").collect(Collectors.joining());

        // Parts are concatenated with no separators.
        return orgnazition + periodNames + otherDStr + index;
    }

    /**
     * Joins the errorMsg values of non-NOT_FIND rows; null or empty input gives "".
     */
    public static String getCustomErrorMsg(List<Map<String, Object>> errorList) {
        if (CollectionUtils.isEmpty(errorList)) {
            return "";
        }
        // Uses an HTML line break, unlike the newline join used for OPFR.
        StringJoiner sb = new StringJoiner("<br>");
        for (Map<String, Object> error : errorList) {
            String msg = (String) error.get("errorMsg");
            sb.add(msg);
        }
        return sb.toString();

    }

    /**
     * 校验FIA的返回值
     * 1.提问指标在本期或同期指标维度里
     * 2.本期累计有值
     */
    private static List<Map<String, Object>> dataFIACheck(List<Map<String, Object>> datas) {

        // 保存结果的 List
        List<Map<String, Object>> finalData = new ArrayList<>(datas.size());

        // 获取有错误的数据
        List<Map<String, Object>> error = datas.stream()
                .filter(e -> e.containsKey("error"))
                .collect(Collectors.toList());

        // 过滤不包含错误的数据
        datas = datas.stream()
                .filter(e -> !e.containsKey("error"))
                .collect(Collectors.toList());

        // 遍历处理后的数据
        datas.forEach(data -> {
            // 获取期间名称列表
            Map<String, Object> periods = (Map<String, Object>) Optional.ofNullable(
                    data.get("periods")).orElseGet(Collections::emptyMap);
            // Missing "periods" gives an empty map, so combineNames is then null and is written to
            // "period" as the JSON text null.
            List<String> combineNames = (List<String>) periods.get("combineName");

            // 获取用户询问的指标名称
            String askIndexName = (String) Optional.ofNullable(data.get("askIndexName")).orElseGet(() -> "");

            // 获取指标数据列表
            List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable(
                    data.get("index")).orElseGet(Collections::emptyList);

            // 设置默认值
            Object newName = CollectionUtils.isEmpty(combineNames) ? "" : combineNames.get(combineNames.size() - 1);
            // 过滤出询问指标在指标维度或同期指标维度里的
            List<Map<String, Object>> askIndexDatas = indexDatas.stream()
                    // 过滤出 askIndexName 在 index 中
                    .filter(map -> {
                        // A direct match needs the entry's index name to equal the asked name and
                        // its actual value to be non-empty.
                        boolean masterIndexEq = askIndexName.equals(map.get(IndexExcelEnum.index.getCode()));
                        if (masterIndexEq) {
                            return !StringUtils.isEmpty(map.get(IndexExcelEnum.actualValue.getCode()));

                        } else {
                            // Otherwise the asked name may be a derived index of this entry; the
                            // first derived entry with that name decides, and only if its value is
                            // non-empty.
                            JSONArray deriveIndex = (JSONArray) Optional.ofNullable(
                                    map.get(IndexExcelEnum.deriveIndex.getCode())
                            ).orElseGet(JSONArray::new);
                            boolean deriveEq = deriveIndex.stream()
                                    .filter(Objects::nonNull)
                                    .map(JSONObject.class::cast)
                                    .anyMatch(v -> askIndexName.equals(v.getString("name")));

                            // deriveEq guarantees a match, so findFirst().get() cannot fail here.
                            if (deriveEq) {
                                JSONObject jsonObject = deriveIndex.stream()
                                        .filter(Objects::nonNull)
                                        .map(JSONObject.class::cast)
                                        .filter(v -> askIndexName.equals(v.getString("name")))
                                        .findFirst().get();
                                String value = jsonObject.getString("value");
                                return !StringUtils.isEmpty(value) ? true : false;
                            }
                        }
                        return false;

                    }).collect(Collectors.toList());

            Object value = null;
            Object changeType = "", orgName = "", industry = "";

            // 如果 indexDatas 不为空，更新默认值
            if (!CollectionUtils.isEmpty(indexDatas)) {
                // The descriptive fields come from the first index entry, whether or not it
                // matched; with no entries they stay "".
                Map<String, Object> index = indexDatas.get(0);
                changeType = index.get(IndexExcelEnum.changeType.getCode());
                orgName = index.get(IndexExcelEnum.orgnazition.getCode());
                industry = index.get(IndexExcelEnum.industry.getCode());
            }

            Map<String, Object> validData = new HashMap<>(5);
            // validData is the same map as data, so the input row itself is marked as an error,
            // not a copy.
            validData = data;

            // askIndexName 没有对应的值
            if (CollectionUtils.isEmpty(askIndexDatas)) {
                // This data map has the shape that generateStringFromData and singleErrorMsg read:
                // otherDimension, changeType, orgnazition, period (JSON array text) and index.
                Map<String, Object> indexData = new HashMap<>(5);

                // 获取其他维度信息
                JSONObject otherDimension = (JSONObject) Optional.ofNullable(
                        data.get("otherDimension")).orElseGet(JSONObject::new);

                indexData.put("otherDimension", otherDimension);
                indexData.put("changeType", changeType);
                indexData.put("orgnazition", orgName);
                indexData.put("industry", industry);
                indexData.put("period", JSON.toJSONString(combineNames));
                indexData.put("index", askIndexName);

                validData.put("data", indexData);
                // With the NOT_FIND marker, batchRequest collects this row as an error while still
                // passing its other fields to render.
                validData.put("error", IndexErrorEnum.NOT_FIND.getValue());
            }

            finalData.add(validData);
        });

        // 添加错误数据到最终结果
        finalData.addAll(error);

        logger.info("<wf_cwzdfx>--处理后数据：{}", JSON.toJSONString(finalData)); // 记录日志

        return finalData;
    }


    /**
     * Returns false if the current user lacks access to any requested dimension or statistic
     * dimension, and true otherwise. On the way it edits params in place: member values the user
     * can't see are removed from the combinations, and member-restricted statistic dimensions are
     * appended as new items to every combination. Needs "dimensionMap", "index" and "statistic" to
     * be set, as assembleParam does.
     */
    public static boolean validatePermission(JSONObject params) {
        long currUserId = RequestContext.get().getCurrUserId();
        JSONObject dimensionMap = params.getJSONObject("dimensionMap");
        String indexId = params.getJSONObject("index").getString("id");
        DynamicObject agentIndex = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(indexId),
                "iba_agentindex");
        // Permissions are looked up per analysis system, which is taken from the agent index
        // record.
        long anaSystemId = agentIndex.getLong("anasystem_id");
        UserDimMemPermission allDimPermission = PermissionUtil.getAllDimPermission(currUserId, anaSystemId);
        // Only a FALSE undefine flag triggers checks; any other value skips to true with params
        // untouched.
        if (allDimPermission.getUndefine() == Boolean.FALSE) {
            Map<String, DimMemPermission> permissions = allDimPermission.getPermissions();
            // Called before any member check below runs.
            allDimPermission.setAllMemberToString();
            JSONArray list = params.getJSONArray("list");
            for (int j = 0; j < list.size(); j++) {
                JSONArray items = list.getJSONObject(j).getJSONArray("items");
                // 判断维度组合是否有权限,校验使用权限
                for (int k = 0; k < items.size(); k++) {
                    JSONObject jsonObject = items.getJSONObject(k);
                    String dimensionNumber = jsonObject.getString("dimension_number");
                    DimMemPermission dimMemPermission = permissions.get(dimensionNumber);
                    // A null permission or an ALL permission leaves that dimension untouched.
                    if (dimMemPermission != null && !DataPermTypeEnum.ALL.getCode().equals(dimMemPermission.getDpt())) {
                        // A SUMMARY permission on any requested dimension denies the whole query.
                        if (DataPermTypeEnum.SUMMARY.getCode().equals(dimMemPermission.getDpt())) {
                            return false;
                        }
                        JSONArray value = jsonObject.getJSONArray("value");
                        List<JSONObject> removeObjects = new ArrayList<>(value.size());
                        // Rejected members are only gathered in this loop and removed afterwards,
                        // so the array is never changed while it is read.
                        for (int l = value.size() - 1; l >= 0; l--) {
                            String id = value.getJSONObject(l).getString("id");
                            boolean permitted = UserDimMemPermission.validatePermission(dimMemPermission, id);
                            if (!permitted) {
                                removeObjects.add(value.getJSONObject(l));
                            }
                        }
                        // If every requested member is rejected, the query is denied, not sent
                        // with an empty filter.
                        if (removeObjects.size() == value.size()) {
                            //无权限
                            return false;
                        }
                        // Partial access narrows the request: for example, values [a,b,c] with
                        // only b permitted leave [b].
                        value.removeAll(removeObjects);
                    }
                }
            }

            //查询口径
            JSONObject statistic = params.getJSONObject("statistic");
            // 判断统计维度是否有权限,使用时再校验权限
            JSONArray statistics = statistic == null ? new JSONArray() : statistic.getJSONArray("statistics_dimension");
            // Each statistic dimension is checked on its own; an empty array skips all of them.
            if (!statistics.isEmpty()) {
                // 统计维度放入维度组合中
                for (Object dimension : statistics) {
                    DimMemPermission dimMemPermission = permissions.get(dimension.toString());
                    // As with combinations, SUMMARY on a statistic dimension denies the query.
                    if (dimMemPermission != null && DataPermTypeEnum.SUMMARY.getCode().equals(dimMemPermission.getDpt())) {
                        return false;
                    }
                    // Member-limited statistic dimensions become explicit filters, so the fetch
                    // covers only the members the user can see. The name comes from the
                    // iba_dimension record of this analysis system, and the source from the
                    // index's dimensionMap.
                    if (dimMemPermission != null && (DataPermTypeEnum.MEMBER_ONLY.getCode().equals(dimMemPermission.getDpt()) || DataPermTypeEnum.MEMBER_AND_SUMMARY.getCode().equals(
                            dimMemPermission.getDpt()))) {
                        DynamicObject dimensionDyn = BusinessDataServiceHelper.loadSingleFromCache("iba_dimension", new QFilter[]{
                                new QFilter("number", "=", dimension.toString()).and("system", "=",
                                        anaSystemId)});
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("dimension_number", dimension.toString());
                        jsonObject.put("name", dimensionDyn.getString("name"));
                        String dimensionSource = dimensionMap.getString(dimension.toString());
                        jsonObject.put("dimension_source", dimensionSource);
                        Set<Object> in = dimMemPermission.getIn();
                        Set<Object> notIn = dimMemPermission.getNotIn();
                        JSONArray jsonArray;
                        // An in-set takes priority: exactly those ids are loaded. Otherwise every
                        // record not in the not-in set is loaded. If both are empty, the item has
                        // no "value".
                        if (in != null && !in.isEmpty()) {
                            jsonArray = new JSONArray();
                            Set<Long> collect = in.stream().map(x -> Long.valueOf(x.toString())).collect(Collectors.toSet());
                            // Sources starting with "assistantsource" load from
                            // t_bas_assistantdataentry; any other source is used directly as the
                            // entity name.
                            boolean assistant = dimensionSource.startsWith("assistantsource");
                            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(collect.toArray(),
                                    assistant ? "t_bas_assistantdataentry" : dimensionSource);
                            for (DynamicObject value : dynamicObjectMap.values()) {
                                JSONObject object = new JSONObject();
                                if (assistant) {
                                    // Assistant members get a fresh random serialNumber on each
                                    // call.
                                    object.put("serialNumber", UUID.randomUUID().toString());
                                }
                                object.put("name", value.getString("name"));
                                object.put("id", value.getString("id"));
                                jsonArray.add(object);
                            }
                            jsonObject.put("value", jsonArray);
                        } else if (notIn != null && !notIn.isEmpty()) {
                            // Same item shape as the in-set branch, built from all records outside
                            // the excluded ids.
                            jsonArray = new JSONArray();
                            Set<Long> collect = notIn.stream().map(x -> Long.valueOf(x.toString())).collect(Collectors.toSet());
                            boolean assistant = dimensionSource.startsWith("assistantsource");
                            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                                    assistant ? "t_bas_assistantdataentry" : dimensionSource,
                                    new QFilter[]{new QFilter("id", "not in", collect)});
                            for (DynamicObject value : dynamicObjectMap.values()) {
                                JSONObject object = new JSONObject();
                                if (assistant) {
                                    object.put("serialNumber", UUID.randomUUID().toString());
                                }
                                object.put("name", value.getString("name"));
                                object.put("id", value.getString("id"));
                                jsonArray.add(object);
                            }
                            jsonObject.put("value", jsonArray);
                        }
                        // The same item object is appended to every combination, so all of them
                        // share one instance.
                        for (int j = 0; j < list.size(); j++) {
                            JSONArray items = list.getJSONObject(j).getJSONArray("items");
                            items.add(jsonObject);
                        }
                    }
                }
            }
        }
        // Reached when nothing was denied, including when permissions are undefined.
        return true;
    }
}
