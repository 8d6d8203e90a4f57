/*
 * Handles the GPT action for index lineage drill-down. It loads the drill-down record named in
 * analysisParams, checks the current user's dimension-member permissions, and expands the
 * organisation and period values into one filter per organisation-period pair. It runs a lineage
 * query for each pair on a shared pool, collects the results into inputParam under "result",
 * stores a parameter history and queues business rendering. validatePermission must run before
 * buildDimFilters, because it removes unpermitted values from the same dimensions array that
 * buildDimFilters reads. Any exception inside the main block is turned into a failed thinking step
 * and a chat message rather than being propagated.
 */
package kd.macc.iba.compose;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.macc.iba.compose.service.dto.QueryIndexBaseParam;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfo;
import kd.macc.iba.diagnosis.chat.ChatMsgSender;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.AgentEnum;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.diagnosis.enums.ClassificationEnum;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.fecthindex.MetricQueryUtil;
import kd.macc.iba.diagnosis.helper.ChainThinkingHelper;
import kd.macc.iba.diagnosis.helper.ChatHistoryHelper;
import kd.macc.iba.diagnosis.render.InvokeRenderHelper;
import kd.macc.iba.diagnosis.render.statistic.DrillDownHelper;
import kd.macc.iba.enums.SearchMode;
import kd.macc.iba.enums.SearchScope;
import kd.macc.iba.faf.bservice.perm.DataPermTypeEnum;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermission;
import kd.macc.iba.faf.bservice.perm.service.dto.UserDimMemPermission;
import kd.macc.iba.faf.util.PermissionUtil;

/**
 * 血缘下钻AI的功能Action
 */
public class IndexTraceAction implements IGPTAction{

    private static final Log log = LogFactory.getLog(IndexTraceAction.class);

    /**
     * Created lazily and only once by getThreadPool, then shared by every invocation; volatile is
     * needed for the double-checked locking there.
     */
    private static volatile ThreadPool THREADPOOL;

    /**
     * Returns an empty map when analysisParams is blank or the record is missing; otherwise it
     * returns the same inputParam it received, which must therefore be mutable because "result" is
     * written into it.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {

        log.info("action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));

        String chatSessionId = inputParam.get("chatSessionId");
        String runId = inputParam.getOrDefault("runId", "");
        String identifyType = inputParam.getOrDefault("identifyType", "");
        //用户输入
        String userInput = inputParam.getOrDefault("userInput", "");
        //分析参数对象
        String analysisParams = inputParam.get("analysisParams");

        // The intent step is reported as finished before any validation, so the front end sees it
        // even on early returns; the same thinkInfo is reused in the catch block to report
        // failure.
        ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.INTENT, ClassificationEnum.MANAGEMENT_DIAGNOSIS.getBridge());
        ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId, runId, thinkInfo);

        if (StringUtils.isBlank(analysisParams)) {
            log.warn("指标下钻，分析参数为空，直接返回");
            return Collections.emptyMap();
        }
        try {

            JSONObject analysisParamObj = JSON.parseObject(analysisParams);
            String number = analysisParamObj.getString("number");
            DynamicObject drillDownInfoDy = DrillDownHelper.loadByNumber(number);
            if (drillDownInfoDy == null) {
                log.warn("指标下钻，未找到编号为{}的指标信息", number);
                return Collections.emptyMap();
            }

            Long agentIndexId = drillDownInfoDy.getLong("indexid");
            Long fasIndexId = drillDownInfoDy.getLong("manageid");
            // Each element carries a dimension_number and a value array of objects with value and
            // name; permission checking, filter building and history saving all read this
            // structure.
            JSONArray dimensions = JSON.parseArray(drillDownInfoDy.getString("dimension_tag"));
            JSONObject headerJson = JSON.parseObject(drillDownInfoDy.getString("header_tag"));
            JSONObject statisticObj = JSON.parseObject(drillDownInfoDy.getString("statisticobj_tag"));

            // 维度类型：0 组织，1 期间
            String orgNumber = extractDimensionNumber(agentIndexId, "0");
            String periodNumber = extractDimensionNumber(agentIndexId, "1");

            //1.权限校验,没有权限时抛出提示语
            boolean permission = validatePermission(dimensions, agentIndexId);
            if (!permission) {
                // Thrown inside the try block, so it ends up as the chat failure message instead
                // of escaping the action.
                throw new KDBizException(ResManager.loadKDString("没有当前维度组合的权限，无法进行数据查询。", "IndexTraceAction_0", "macc-iba-business"));
            }

            List<Map<String, Object>> dimFilterResults = buildDimFilters(dimensions,orgNumber,periodNumber,headerJson);

            //统计方式和分析类型
            List<String> analyzeTypes = Optional.ofNullable(statisticObj)
                    .map(obj -> obj.getJSONObject(String.valueOf(agentIndexId)))
                    .map(json -> json.getString("analysis_type"))
                    .map(this::buildAnalyzeTypes)
                    .orElseGet(Collections::emptyList);

            ThreadPool threadPool = getThreadPool();
            List<Future<Map<String, Object>>> futures = new ArrayList<>(dimFilterResults.size());
            for (Map<String, Object> dimFilterResult : dimFilterResults) {
                Map<String, Object[]> filters = (Map<String, Object[]>) dimFilterResult.get("filters");
                Map<String, Object> header  = (Map<String, Object>) dimFilterResult.get("header");

                // Each task captures its own filters and header, while agentIndexId, orgNumber,
                // periodNumber and analyzeTypes are shared read-only across tasks.
                futures.add(threadPool.submit(()->{
                    final List<Map<String, Object>> indexTrace = IndexTraceHelper.getIndexTrace(chatSessionId, runId, new QueryIndexBaseParam(agentIndexId, fasIndexId, orgNumber, periodNumber, filters), analyzeTypes, SearchScope.ALL, SearchMode.GLOBAL);
                    //返回给前端的仍然为原始返回结果

                    JSONObject detail = getIndexTraceDetail(indexTrace);
                    //补充参数
                    detail.put("agentIndexId", agentIndexId);
                    detail.put("fasIndexId", fasIndexId);

                    JSONObject result = new JSONObject();
                    result.put("id", UUID.randomUUID().toString());
                    result.put("header", header);
                    result.put("detail", detail);
                    // The raw lineage list is returned unchanged next to the derived detail, so
                    // the front end gets both.
                    result.put("results", indexTrace);
                    return result;
                }));
            }

            List<Map<String, Object>> resultList = new ArrayList<>(dimFilterResults.size());
            // Futures are awaited in submission order, so results keep the
            // organisation-then-period order; a failed task is logged and left out, which can make
            // the list shorter than the number of pairs.
            for (Future<Map<String, Object>> future : futures) {
                try {
                    resultList.add(future.get());
                }catch (Exception e){
                    log.error("macc-iba，任务执行失败", e);
                }
            }
            inputParam.put("result", JSON.toJSONString(resultList));

            //保存分析参数
            saveParamHistory(drillDownInfoDy, identifyType, runId);

            // 加入业务渲染队列，并启动该队列
            BizRenderInfo bizRenderInfo = new BizRenderInfo(chatSessionId, runId, identifyType, userInput, AgentEnum.BLOOD, resultList);
            // Rendering is queued only after all tasks have finished and the result has been
            // written.
            InvokeRenderHelper.addBizAgentQueue(bizRenderInfo);
            InvokeRenderHelper.startBizAgentQueue(identifyType, chatSessionId, runId,"");
        } catch (Exception e) {
            log.error("指标下钻异常", e);
            thinkInfo.setDesc("调用异常，停止生成");
            thinkInfo.setFinished(true);
            ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId, runId, thinkInfo);
            ChatMsgSender.sendMsg(chatSessionId, "指标下钻失败：" + e.getMessage());
        }
        return inputParam;
    }



    /**
     * Returns false when a restricted dimension uses summary-type permission or loses all its
     * values, and true otherwise; checks apply only when getUndefine() is FALSE, so any other
     * state allows every dimension.
     */
    public static boolean validatePermission(JSONArray dimensions, Long agentIndexId) {
        log.info("dimensions :{} , agentIndexId :{}", dimensions, agentIndexId);
        //获取当前用户ID
        long currUserId = RequestContext.get().getCurrUserId();
        // The agent index is assumed to exist, and its anasystem_id selects which analysis
        // system's permissions are loaded.
        DynamicObject agentIndex = BusinessDataServiceHelper.loadSingleFromCache(agentIndexId, "iba_agentindex");

        long anaSystemId = agentIndex.getLong("anasystem_id");
        UserDimMemPermission allDimPermission = PermissionUtil.getAllDimPermission(currUserId, anaSystemId);

        Map<String, DimMemPermission> permissions = allDimPermission.getPermissions();
        if (allDimPermission.getUndefine() == Boolean.FALSE) {

            allDimPermission.setAllMemberToString();

            for (int i = 0; i < dimensions.size(); i++) {
                JSONObject dim = dimensions.getJSONObject(i);
                String dimNumber = dim.getString("dimension_number");
                DimMemPermission dimMemPermission = permissions.get(dimNumber);
                // Dimensions without a permission entry, or whose permission type is ALL, are not
                // checked.
                if (dimMemPermission != null && !DataPermTypeEnum.ALL.getCode().equals(dimMemPermission.getDpt())) {
                    if (DataPermTypeEnum.SUMMARY.getCode().equals(dimMemPermission.getDpt())) {
                        return false;
                    }

                    JSONArray valueArr = dim.getJSONArray("value");
                    Iterator<Object> iterator = valueArr.iterator();
                    while (iterator.hasNext()) {
                        JSONObject next = (JSONObject) iterator.next();
                        Object valueObj = next.get("value");
                        // A null member value is checked as an empty string.
                        String value = valueObj == null ? "" : valueObj.toString();
                        if (!UserDimMemPermission.validatePermission(dimMemPermission, value)) {
                            // Iterator.remove prunes the caller's array in place, which is the
                            // mutation invokeAction relies on.
                            iterator.remove();
                        }
                    }

                    if (valueArr.isEmpty()){
                        // 当前维度组合的权限，全被删除掉，无法进行数据查询
                        return false;
                    }
                }
            }
        }
        return true;
    }


    /**
     * Nothing is saved when identifyType or runId is empty; otherwise one dimensionParams entry is
     * built holding the index name and id and a list of dimensions, each with its source and its
     * name/id values.
     */
    private void saveParamHistory(DynamicObject drillDownInfoDy , String identifyType, String runId) {
        if (drillDownInfoDy == null || StringUtils.isEmpty(identifyType) || StringUtils.isEmpty(runId)) {
            return;
        }
        JSONObject param = new JSONObject();
        param.put("identifyType", identifyType);
        param.put("runId", runId);
        JSONArray dimensionParams = new JSONArray();
        param.put("dimensionParams", dimensionParams);
        JSONObject dimensionParam = new JSONObject();
        dimensionParams.add(dimensionParam);
        String indexname = drillDownInfoDy.getString("indexname");
        long indexid = drillDownInfoDy.getLong("indexid");
        JSONObject index = new JSONObject();
        index.put("name", indexname);
        index.put("id", String.valueOf(indexid));
        dimensionParam.put("index", index);
        JSONArray list = new JSONArray();
        dimensionParam.put("list", list);
        JSONObject indexparam = JSON.parseObject(drillDownInfoDy.getString("indexparam_tag"));
        // indexparam_tag is keyed by the index id as a string, and its dimensionMapStr maps each
        // dimension number to that dimension's source.
        JSONObject jsonObject = indexparam.getJSONObject(String.valueOf(indexid));
        JSONObject dimensionMap = jsonObject.getJSONObject("dimensionMapStr");
        JSONArray dimensions = JSON.parseArray(drillDownInfoDy.getString("dimension_tag"));
        for (int i = 0; i < dimensions.size(); i++) {
            JSONObject dimension = dimensions.getJSONObject(i);
            String dimensionName = dimension.getString("dimension_name");
            String dimensionNumber = dimension.getString("dimension_number");
            JSONArray value = dimension.getJSONArray("value");
            JSONObject dimensionParamItem = new JSONObject();
            dimensionParamItem.put("name", dimensionName);
            dimensionParamItem.put("dimension_number", dimensionNumber);
            dimensionParamItem.put("dimension_source", dimensionMap.getString(dimensionNumber));
            JSONArray values = new JSONArray();
            dimensionParamItem.put("value", values);
            for (int i1 = 0; i1 < value.size(); i1++) {
                JSONObject valueJSONObject = value.getJSONObject(i1);
                JSONObject valueItem = new JSONObject();
                valueItem.put("name", valueJSONObject.getString("name"));
                // The stored "value" field is written out under the key "id".
                valueItem.put("id", valueJSONObject.getString("value"));
                values.add(valueItem);
            }
            list.add(dimensionParamItem);
        }
        // 长期参数对象保存
        ChatHistoryHelper.saveParamHistory(JSON.toJSONString(param));
    }


    /**
     * 获取指标血缘详细信息
     */
    public static JSONObject getIndexTraceDetail(List<Map<String, Object>> indexTrace) {
        JSONObject result = new JSONObject();
        // Serialising and re-parsing turns nested maps and lists into JSONObject and JSONArray so
        // they can be navigated by key.
        JSONArray results = JSON.parseArray(JSON.toJSONString(indexTrace));

        if (results == null || results.isEmpty()) {
            return result;
        }

        JSONObject bloodChart = null;
        try {
            // Expects the first result's first theme's first list item; a missing level at any
            // depth throws, the exception is ignored, and bloodChart stays null.
            bloodChart = results.getJSONObject(0).getJSONArray("themes").getJSONObject(0).getJSONArray("list").getJSONObject(0);
        } catch (Exception e) {
        }
        if (bloodChart != null && bloodChart.containsKey("chart")) {
            JSONObject chart = bloodChart.getJSONObject("chart");
            String type = chart.getString("type");
            //指标血缘
            if ("IndexStructTree".equals(type)) {
                // 将指标值写入树结构
                JSONArray tree = chart.getJSONArray("tree");
                JSONArray indexes = chart.getJSONArray("indexes");
                if (tree != null && indexes != null) {
                    // The tree is stored only when both tree and indexes are present, after
                    // setValueToTree has been applied with the indexes.
                    MetricQueryUtil.setValueToTree(tree, indexes);
                    result.put("tree", tree);
                }
                // dimensionFilter is copied even when tree or indexes are missing.
                result.put("dimensionFilter", chart.getJSONArray("dimensionFilter"));
            }
        }

        JSONObject dimensionChart = null;
        try {
            // The second result supplies the dimension chart; with fewer than two results the
            // chart key is simply absent.
            dimensionChart = results.getJSONObject(1).getJSONArray("themes").getJSONObject(0).getJSONArray("list").getJSONObject(0);
        } catch (Exception e) {
        }
        if (dimensionChart != null && dimensionChart.containsKey("chart")) {
            result.put("chart", dimensionChart.getJSONObject("chart"));
        }

        return result;
    }


    /**
     * 构建维度过滤器
     *
     * @param dimensions   原始维度对象
     * @param orgNumber    组织维度编号
     * @param periodNumber 期间维度编号
     * @param headerJson   行头对象
     * @return 维度过滤器和行头对象
     */
    private List<Map<String, Object>> buildDimFilters(JSONArray dimensions, String orgNumber, String periodNumber, JSONObject headerJson) {
        // Insertion-ordered maps keep the source order of organisations and the sorted order of
        // periods; a repeated value keeps its first position but takes the last name seen.
        Map<Object, String> orgValuesNameMap = new LinkedHashMap<>(8);
        Map<Object, String> periodValuesNameMap = new LinkedHashMap<>(8);
        Map<String, Object[]> baseFilters = new HashMap<>(dimensions.size());

        for (int i = 0; i < dimensions.size(); i++) {
            JSONObject dim = dimensions.getJSONObject(i);
            String dimNumber = dim.getString("dimension_number");
            JSONArray valueArr = dim.getJSONArray("value");

            if (orgNumber.equals(dimNumber)) {
                for (int j = 0; j < valueArr.size(); j++) {
                    JSONObject valObj = valueArr.getJSONObject(j);
                    Object value = valObj.get("value");
                    String name = valObj.getString("name");
                    orgValuesNameMap.put(value, name);
                }
            } else if (periodNumber.equals(dimNumber)) {

                List<JSONObject> sortedValues = new ArrayList<>(valueArr.size());
                for (int j = 0; j < valueArr.size(); j++) {
                    sortedValues.add(valueArr.getJSONObject(j));
                }
                // 按期间值降序排序
                sortedValues.sort(Comparator.comparingLong(o -> Long.parseLong(o.getString("value"))));
                Collections.reverse(sortedValues);
                for (JSONObject valObj : sortedValues) {
                    Object value = valObj.get("value");
                    String name = valObj.getString("name");
                    periodValuesNameMap.put(value, name);
                }
            } else {
                // Every dimension other than organisation and period keeps all its values, and
                // these arrays are shared by every combination.
                Object[] values = new Object[valueArr.size()];
                for (int j = 0; j < valueArr.size(); j++) {
                    values[j] = valueArr.getJSONObject(j).get("value");
                }
                baseFilters.put(dimNumber, values);
            }
        }

        // With no organisation or period values the list is empty, so no tasks run and the result
        // is an empty JSON array.
        if (orgValuesNameMap.isEmpty() || periodValuesNameMap.isEmpty()) {
            log.warn("macc-iba，构建维度过滤条件失败：组织或期间维度缺失");
            return Collections.emptyList();
        }
        // Two organisations and three periods give six entries, ordered by organisation first and
        // with each organisation's periods newest first.
        List<Map<String, Object>> resultList = new ArrayList<>(orgValuesNameMap.size() * periodValuesNameMap.size());

        for (Map.Entry<Object, String> orgEntry : orgValuesNameMap.entrySet()) {
            Object orgVal = orgEntry.getKey();
            Object orgName = orgEntry.getValue();
            for (Map.Entry<Object, String> periodEntry : periodValuesNameMap.entrySet()) {
                Object periodVal = periodEntry.getKey();
                Object periodName = periodEntry.getValue();

                // 组装完整过滤条件
                Map<String, Object[]> fullFilter = new HashMap<>(baseFilters);
                fullFilter.put(orgNumber, new Object[]{orgVal});
                fullFilter.put(periodNumber, new Object[]{periodVal});

                // The header copies every field of headerJson and then adds that pair's
                // organisation name, period name and a show flag.
                Map<String, Object> header = new HashMap<>(headerJson);
                header.put("org", orgName);
                header.put("period", periodName);
                header.put("show", true);

                Map<String, Object> combined = new HashMap<>(4);
                combined.put("filters", fullFilter);
                combined.put("header", header);

                resultList.add(combined);
            }
        }

        return resultList;
    }

    private String extractDimensionNumber(Long agentIndexId, String dimensionType) {
        // Loads the agent index afresh on every call, so invokeAction loads it once for each
        // dimension type.
        DynamicObject agentIndex = BusinessDataServiceHelper.loadSingle("iba_agentindex", new QFilter("id", "=", agentIndexId).toArray());
        DynamicObjectCollection dimEntry = agentIndex.getDynamicObjectCollection("dimentry");
        for (DynamicObject entry : dimEntry) {
            // The first entry whose type matches is used; the caller passes "0" for organisation
            // and "1" for period.
            if (dimensionType.equals(entry.getString("dimnesstype"))) {
                return entry.getString("dimension.number");
            }
        }
        // 未找到对应类型的维度时抛出异常
        throw new RuntimeException("Missing dimension type: " + dimensionType);
    }

    /**
     * An empty type gives an empty list; comprehensive analysis is followed by composition
     * analysis, so it yields two types, and any other type yields just itself.
     */
    private List<String> buildAnalyzeTypes(String analysisType) {
        if (StringUtils.isEmpty(analysisType)) {
            return Collections.emptyList();
        }
        List<String> analyzeTypes = new ArrayList<>();
        analyzeTypes.add(analysisType);
        if (AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysisType)) {
            analyzeTypes.add(AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue());
        }
        return analyzeTypes;
    }

    /**
     * Double-checked locking creates the cached pool at most once even when the first calls arrive
     * at the same time.
     */
    private static ThreadPool getThreadPool() {
        if (THREADPOOL == null) {
            synchronized (IndexTraceAction.class) {
                if (THREADPOOL == null) {
                    THREADPOOL = ThreadPools.newCachedThreadPool("IndexTracePool", "iba");
                }
            }
        }
        return THREADPOOL;
    }
}
