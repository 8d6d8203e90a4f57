/*
 * Builds the results for index tracing and for the lineage prompt in a chat-driven analysis.
 * getIndexTrace runs the lineage tree query, the dimension composition query, or both, depending
 * on the search scope. Each query goes through handleTraceComponent, which turns business
 * exceptions into error payloads or into a chat message followed by a rethrow. wrapTheme packs
 * each result into a version/number/themes map. render works on its own: it strips each fetched
 * row's "detail" object into numbered prompt variables and attaches the remaining rows as chart
 * data.
 */
package kd.macc.iba.compose;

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
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.compose.service.ComposeIndexFrontService;
import kd.macc.iba.compose.service.ComposeIndexTreeDataService;
import kd.macc.iba.compose.service.dto.QueryIndexBaseParam;
import kd.macc.iba.compose.service.dto.QueryIndexDetailParam;
import kd.macc.iba.compose.service.dto.QueryIndexTreeParam;
import kd.macc.iba.diagnosis.chat.ChatMsgSender;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.diagnosis.msg.ErrorMessageFactory;
import kd.macc.iba.diagnosis.msg.ErrorMessageMsg;
import kd.macc.iba.diagnosis.render.statistic.PromptDataFilterUtil;
import kd.macc.iba.enums.ErrorCodeMapping;
import kd.macc.iba.enums.SearchMode;
import kd.macc.iba.enums.SearchScope;

public class IndexTraceHelper {
    private static final Log log = LogFactory.getLog(IndexTraceHelper.class);

    /***
     * 拼装前端参数
     * @param bizRenderInfo
     */
    public static void render(BizRenderInfo bizRenderInfo) {
        // An empty or null row list sets only an error message, so no prompt number, prompt
        // variables or chart data are set.
        List<Map<String, Object>> fetchDataList = bizRenderInfo.getFetchDatas();
        if(CollectionUtils.isEmpty(fetchDataList)){
            bizRenderInfo.setErrorMessage("数据为空。");
            return;
        }
        // A prompt is used only when the enum gives a non-empty prompt number and at least one row
        // yields a tree.
        String promptNumber = AnalysisTypeEnum.BLOOD_ANALYSIS.getPromptNumber();
        boolean hasPrompt = StringUtils.isNotEmpty(promptNumber);

        Map<String, String> promptVarMap = new HashMap<>();
        // This call removes "detail" from every row in place, so the chart data built below never
        // carries those detail objects.
        JSONObject valueTreeJO = buildValueTreePromptData(bizRenderInfo, promptVarMap);
        // When no row had a "tree" key, the prompt is disabled, even though promptVarMap has
        // already been filled with four empty JSON objects.
        if (valueTreeJO.isEmpty()){
            hasPrompt = false;
        }
        if (hasPrompt){
            bizRenderInfo.setPromptNumber(promptNumber);
            bizRenderInfo.setPromptVarMap(promptVarMap);
        }
        JSONObject chartData = new JSONObject();
        // A new random key is generated on every call.
        chartData.put("key", UUID.randomUUID().toString());
        chartData.put("data",fetchDataList);
        bizRenderInfo.setChartData(chartData);
    }

    /**
     * Keys are numbered by row position rather than by match count, so only rows 1 and 3 having
     * trees gives keys ending in 1 and 3, with a gap. All four variables are always stored as JSON
     * text. The returned tree object serves only as the caller's emptiness test.
     */
    private static JSONObject buildValueTreePromptData(BizRenderInfo bizRenderInfo, Map<String, String> promptVarMap) {
        List<Map<String, Object>> fetchDataList = bizRenderInfo.getFetchDatas();

        JSONObject tree = new JSONObject();
        JSONObject dimension = new JSONObject();
        JSONObject fasIndexName = new JSONObject();
        JSONObject agentIndexName = new JSONObject();


        String THE_TREE = ResManager.loadKDString("价值树","IndexTraceHelper_6", "macc-iba-business");
        String DIMENSION = ResManager.loadKDString("维度","IndexTraceHelper_7", "macc-iba-business");
        String FASINDEX_NAME = ResManager.loadKDString("指标","IndexTraceHelper_8", "macc-iba-business");
        String AGENTINDEX_NAME = ResManager.loadKDString("指标语意指标","IndexTraceHelper_9", "macc-iba-business");;

        for (int i = 0; i < fetchDataList.size(); i++) {
            // The detail value must be a JSONObject or absent, or this cast fails. An absent value
            // becomes an empty object and the row is skipped.
            JSONObject detail = (JSONObject) Optional.ofNullable(fetchDataList.get(i).remove("detail")).orElseGet(JSONObject::new);
            // A "tree" key holding an empty array still enters this branch. transferData then sets
            // no "tree" entry, so treeStr is null.
            if (!detail.isEmpty() && detail.containsKey("tree")) {
                JSONObject analysisData = transferData(detail);
                String treeStr = analysisData.getString("tree");
                tree.put(THE_TREE+"" + (i+1), treeStr);
                String dimensionStr = analysisData.getString("dimension");
                dimension.put(DIMENSION+"" + (i+1), dimensionStr);
                String fasIndexNameStr = analysisData.getString("fasIndexName");
                fasIndexName.put(FASINDEX_NAME+"" + (i+1), fasIndexNameStr);
                String agentIndexNameStr = analysisData.getString("agentIndexName");
                agentIndexName.put(AGENTINDEX_NAME+"" + (i+1), agentIndexNameStr);
            }
        }
        promptVarMap.put("tree", tree.toJSONString());
        promptVarMap.put("dimension", dimension.toJSONString());
        promptVarMap.put("fasIndexName", fasIndexName.toJSONString());
        promptVarMap.put("agentIndexName", agentIndexName.toJSONString());
        return tree;
    }

    /**
     * Flattens one detail object into four strings: the dimension text, the agent and fas index
     * names looked up by id, and the rendered tree text.
     */
    private static JSONObject transferData(JSONObject detail) {
        JSONObject analysisData = new JSONObject();
        JSONArray dimParams = (JSONArray) Optional.ofNullable(detail.getJSONArray("dimensionFilter"))
                .orElseGet(JSONArray::new);
        // For dimensionFilter [{name:A,value:1},{name:B,value:2}] this produces "A:1、B:2". A
        // missing name or value appears as "null" through string concatenation.
        StringJoiner dimJoiner = new StringJoiner("、");
        for (int i = 0; i < dimParams.size(); i++) {
            JSONObject dimParam = dimParams.getJSONObject(i);

            String dimName = dimParam.getString("name");
            String value = dimParam.getString("value");

            dimJoiner.add(dimName + ":"+value);
        }
        analysisData.put("dimension", dimJoiner.toString());

        // A non-empty id must be numeric text, or Long.parseLong throws NumberFormatException. An
        // id with no matching iba_agentindex record leaves the name empty.
        String agentIndexId = (String) Optional.ofNullable(detail.getString("agentIndexId")).orElse("");
        String agentIndexName = "";
        if(!StringUtils.isEmpty(agentIndexId)){
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("iba_agentindex",
                    "name", new QFilter[]{new QFilter("id", "=",  Long.parseLong(agentIndexId))});
            if(Objects.nonNull(dynamicObject)){
                agentIndexName = dynamicObject.getString("name");
            }

        }
        analysisData.put("agentIndexName", agentIndexName);

        // The same lookup against iba_fasindex, with the same numeric-id rule and empty-name
        // fallback.
        String fasIndexId = (String) Optional.ofNullable(detail.getString("fasIndexId")).orElse("");
        String fasIndexName = "";
        if(!StringUtils.isEmpty(fasIndexId)){
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("iba_fasindex",
                    "name", new QFilter[]{new QFilter("id", "=",  Long.parseLong(fasIndexId))});
            if(Objects.nonNull(dynamicObject)){
                fasIndexName = dynamicObject.getString("name");
            }

        }
        analysisData.put("fasIndexName", fasIndexName);

        JSONArray tree = detail.getJSONArray("tree");
        if (Objects.nonNull(tree) && !tree.isEmpty()){
            // Each tree node gets its own prefix: the localized label, then the joined dimension
            // text (appending the StringJoiner appends its string), then the node rendered from
            // depth 0.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < tree.size(); i++) {
                JSONObject jsonObject = tree.getJSONObject(i);
                sb.append(ResManager.loadKDString("维度：","IndexTraceHelper_5", "macc-iba-business"));
                sb.append(dimJoiner);
                PromptDataFilterUtil.convertNodeToString(jsonObject, sb, 0);
            }
            // The "tree" entry is set only for a non-empty array, so callers reading it otherwise
            // get null.
            analysisData.put("tree",sb.toString());
        }
        return analysisData;
    }

    /**
     * 获取指标追溯结果
     *
     * @param baseParam 基础参数
     * @return 追溯结果
     */
    public static List<Map<String, Object>> getIndexTrace(String chatSessionId, String runId, QueryIndexBaseParam baseParam, List<String> analyzeTypes, SearchScope searchScope, SearchMode searchMode) {
        log.info("macc-iba，指标追溯帮助类入参，baseParam：{}，analyzeTypes：{}，searchScope：{}，searchMode：{}", JSON.toJSONString(baseParam), analyzeTypes, searchScope, searchMode);
        // The list holds the lineage entry first and then the dimension entry. It has two items
        // for ALL, one for INDEX_BLOOD or DIMENSION, and none for any other scope.
        List<Map<String, Object>> indexTraceList = new ArrayList<>(2);

        // In single-function mode an error aborts the call with an exception, and the theme number
        // is left empty.
        boolean isSingleFunction = searchScope != SearchScope.ALL;

        if (searchScope == SearchScope.ALL || searchScope == SearchScope.INDEX_BLOOD) {
            // The supplier defers the query so that its KDBizException is raised inside
            // handleTraceComponent and handled there.
            Object treeData = handleTraceComponent(chatSessionId, runId,
                    isSingleFunction,
                    () -> buildIndexTreeData(baseParam, analyzeTypes, searchMode));
            indexTraceList.add(wrapTheme(ResManager.loadKDString("指标血缘", "IndexTraceHelper_1", "macc-iba-business"),
                    isSingleFunction ? "" : "index_relationship",
                    treeData));
        }

        if (searchScope == SearchScope.ALL || searchScope == SearchScope.DIMENSION) {
            // This runs after the tree query on purpose: buildIndexDetailData replaces baseParam's
            // dimension filters, so the tree query must see the unmodified filters first.
            Object detailData = handleTraceComponent(chatSessionId, runId,
                    isSingleFunction,
                    () -> buildIndexDetailData(baseParam));
            indexTraceList.add(wrapTheme(ResManager.loadKDString("维度构成", "IndexTraceHelper_2", "macc-iba-business"),
                    isSingleFunction ? "" : "dimension_constitution",
                    detailData));
        }
        return indexTraceList;
    }

    /**
     * 搜索范围为指标血缘，无权限
     * @param searchScope
     * @return
     */
    public static List<Map<String, Object>> getIndexTraceNoPermission(SearchScope searchScope) {
        boolean isSingleFunction = searchScope != SearchScope.ALL;

        List<Map<String, Object>> indexTraceList = new ArrayList<>(2);
        Object treeData = buildErrorData(ResManager.loadKDString("没有当前维度组合的权限，无法进行数据查询。","IndexTraceHelper_10", "macc-iba-business"));

        indexTraceList.add(wrapTheme(ResManager.loadKDString("指标血缘","IndexTraceHelper_1", "macc-iba-business"),
                isSingleFunction ? "" : "index_relationship",
                treeData));
        return indexTraceList;
    }

    /**
     * Only KDBizException is handled here, so any other exception propagates to the caller. An
     * empty error code yields a plain-message payload. Otherwise the factory builds a structured
     * message, and for FAILED_10005 the exception's own message replaces its text. Single-function
     * calls send that message to the chat session and then throw to stop the flow. ALL-scope calls
     * return a typed error payload instead, so one failing component does not prevent the other
     * from running.
     */
    private static Object handleTraceComponent(String chatSessionId, String runId,
                                               boolean isSingleFunction,
                                               Supplier<Object> dataSupplier) {
        try {
            return dataSupplier.get();
        } catch (KDBizException e) {
            log.error(String.format("macc-iba，指标追溯异常：%s",e.getMessage()),e);
            String code = e.getErrorCode().getCode();
            if (StringUtils.isEmpty(code)) {
                String msg = e.getMessage();
                return buildErrorData(msg);
            } else {
                ErrorMessageMsg errorMessageMsg = ErrorMessageFactory.createErrorMessageMsg(code);
                if (ErrorCodeMapping.FAILED_10005.getErrCode().equals(code)) {
                    errorMessageMsg.getContent().setMsg(e.getMessage());
                }
                String msg = errorMessageMsg.getContent().getMsg();
                if (isSingleFunction) {
                    // 单功能需要发消息到前端
                    ChatMsgSender.sendMsg(chatSessionId, errorMessageMsg);
                    // 抛错阻断流程
                    throw new KDBizException(msg);
                } else {
                    // 全部类型，不需要发消息
                    return buildErrorData(errorMessageMsg);
                }
            }
        }
    }


    /**
     * Plain error shape: the text goes under "groupMsg" and "type" is empty.
     */
    private static JSONObject buildErrorData(String message) {
        JSONObject errorData = new JSONObject();

        errorData.put("groupMsg", message);
        errorData.put("type", "");

        return errorData;
    }

    /**
     * Structured error shape: msg and tips go under "chart", and "type" is "ErrorMessage".
     */
    private static JSONObject buildErrorData(ErrorMessageMsg message) {
        JSONObject chart = new JSONObject();
        chart.put("msg", message.getContent().getMsg());
        chart.put("tips", message.getContent().getTips());

        JSONObject errorData = new JSONObject();
        errorData.put("chart", chart);
        errorData.put("type", "ErrorMessage");

        return errorData;
    }

    /**
     * 获取指标血缘结果
     *
     * @param baseParam 基础参数
     * @return 血缘结果
     */
    public static JSONObject getIndexBlood(QueryIndexBaseParam baseParam, List<String> analyzeTypes, SearchMode searchMode){
        JSONObject treeData = buildIndexTreeData(baseParam, analyzeTypes, searchMode);
        JSONObject result = new JSONObject();
        JSONObject chart = treeData.getJSONObject("chart");
        result.put("indexes", chart.get("indexes"));
        result.put("tree", chart.get("tree"));
        result.put("treeData", treeData);
        return result;
    }

    /**
     * 构建指标树
     *
     * @param baseParam 基础参数
     * @return 指标树
     */
    private static JSONObject buildIndexTreeData(QueryIndexBaseParam baseParam, List<String> analyzeTypes, SearchMode searchMode) {
        // A new service instance is created for each query.
        QueryIndexTreeParam param = new QueryIndexTreeParam(baseParam, analyzeTypes, searchMode);
        ComposeIndexTreeDataService service = new ComposeIndexTreeDataService();
        return service.queryIndexTreeWithValues(param);
    }

    /**
     * 构建维度构成
     *
     * @param baseParam 基础参数
     * @return 维度构成
     */
    private static Map<String, Object> buildIndexDetailData(QueryIndexBaseParam baseParam) {
        // The filter entries keyed by the org number and period number are moved out of the filter
        // map and passed as separate ids. For example, with orgNumber "ORG", periodNumber "PER"
        // and filters {ORG:[100], PER:[5], P:[7,8]}, the ids become 100 and 5 and the remaining
        // filters are {P:[7,8]}.
        ComposeIndexFrontService frontService = new ComposeIndexFrontService();
        // 指标明细的维度构成中，组织和期间使用number字段
        String originalOrgNumber = baseParam.getOrgNumber();
        String originalPeriodNumber = baseParam.getPeriodNumber();

        Map<String, Object[]> dimFilters = baseParam.getDimFilters();
        Map<String, Object[]> newDimFilters = new HashMap<>(dimFilters.size());
        Long orgValueId = null;
        Long periodValueId = null;
        for (Map.Entry<String, Object[]> entry : dimFilters.entrySet()) {
            String key = entry.getKey();
            Object[] values = entry.getValue();
            // The first value is parsed before the key is checked, so every non-empty entry, not
            // only org and period, must start with numeric text. Null or empty entries are kept as
            // they are, even under the org or period key, and leave the matching id null.
            if (values != null && values.length > 0) {
                long value = Long.parseLong(String.valueOf(values[0]));
                if (key.equals(originalOrgNumber)) {
                    orgValueId = value;
                    continue;
                } else if (key.equals(originalPeriodNumber)) {
                    periodValueId = value;
                    continue;
                }
            }
            newDimFilters.put(key, values);
        }
        // This overwrites the caller's baseParam, so after this call its filters no longer contain
        // org and period.
        baseParam.setDimFilters(newDimFilters);
        QueryIndexDetailParam param = new QueryIndexDetailParam(baseParam, orgValueId, periodValueId);
        return frontService.queryIndexDetail(param);
    }

    /**
     * 添加一些固定信息，包括版本、结果标题等
     *
     * @param version  标题
     * @param number   结果标识
     * @param data     结果数据
     * @return 结果主题
     */
    private static Map<String, Object> wrapTheme(String version, String number, Object data) {
        JSONObject theme = new JSONObject();
        theme.put("id", UUID.randomUUID().toString());
        theme.put("list", Collections.singletonList(data));
        Map<String, Object> result = new HashMap<>(8);
        result.put("version", version);
        result.put("number", number);
        result.put("themes", Collections.singletonList(theme));
        return result;
    }
}
