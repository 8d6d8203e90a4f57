/*
 * Supports the index diagnosis workflow around the GAI service. chat and stopChat call the
 * GaiService business service with JSON parameters, and removeThinkInfo strips reasoning blocks
 * from a model reply. checkRunId compares a run id with the one held in IndexRedis.
 * gaiSchemaSearch runs a vector search and reshapes the hits into chunk records, and
 * saveTdaCacheInfo stores chart data as iba_chart_data records. The methods keep no shared state
 * of their own; coordination between runs goes through the IndexRedis key read by checkRunId.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.diagnosis.cache.IndexRedis;
import kd.macc.iba.faf.vector.VectorSchemaHelper;

import org.apache.commons.lang3.time.StopWatch;

public class IndexTaskWorkflowHelper {

    private static final Log log = LogFactory.getLog(IndexTaskWorkflowHelper.class);

    /**
     * Builds {sessionId, message: {skillId, inputParams, skillType, query}}, leaving out each
     * optional key whose value is empty, and returns the raw service reply. Any exception is
     * logged and turned into an empty string, so an empty result can mean either a failure or an
     * empty reply.
     */
    public static String chat(String chatSessionId, Map<String, String> inputParams,
                              String input, String skillId, String skillType) {
        JSONObject messageJo = new JSONObject();
        if (StringUtils.isNotEmpty(skillId)) {
            messageJo.put("skillId", skillId);
        }
        if (!CollectionUtils.isEmpty(inputParams)) {
            messageJo.put("inputParams", inputParams);
        }
        if (StringUtils.isNotEmpty(skillType)) {
            messageJo.put("skillType", skillType);
        }
        messageJo.put("query", input);
        JSONObject bizParamsJo = new JSONObject();
        if (StringUtils.isNotEmpty(chatSessionId)) {
            bizParamsJo.put("sessionId", chatSessionId);
        }
        bizParamsJo.put("message", messageJo);
        try {
            log.info("wf_cwzdfx-- chat params {}", bizParamsJo);
            String agentResult = (String) DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiService", "chat", new Object[]{bizParamsJo.toJSONString()});
            log.info("wf_cwzdfx-- chat result {}", agentResult);
            return agentResult;
        } catch (Exception e) {
            log.error("wf_cwzdfx-- chat error ", e);
            return "";
        }
    }

    /**
     * Sends {sessionId} to GaiService.stopChat. Failures are only logged, so no Exception reaches
     * the caller.
     */
    public static void stopChat(String chatSessionId) {
        JSONObject bizParamsJo = new JSONObject();
        bizParamsJo.put("sessionId", chatSessionId);
        try {
            log.info("wf_cwzdfx-- stopChat param {}", chatSessionId);
            String agentResult = (String) DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiService", "stopChat", new Object[]{bizParamsJo.toJSONString()});
            log.info("wf_cwzdfx-- stopChat result {}", agentResult);
        } catch (Exception e) {
            log.error("wf_cwzdfx-- stopChat error ", e);
        }
    }

    /**
     * The lazy quantifier removes each <think>...</think> block on its own, and [\s\S] lets a
     * block span lines. For example, "a<think>x</think>b<think>y</think>c" becomes "abc", whereas
     * a greedy match would also drop the "b".
     */
    public static String removeThinkInfo(String strInfo) {
        String pattern = "<think>[\\s\\S]*?</think>";
        return strInfo.replaceAll(pattern, "");
    }

    /**
     * True only when the value stored under "wf_cwzdfx_" plus identifyType equals thisTimeRunId; a
     * null or different stored value gives false.
     */
    public static boolean checkRunId(String thisTimeRunId, String identifyType) {
        String runId = IndexRedis.get("wf_cwzdfx_" + identifyType);
        if (!thisTimeRunId.equals(runId)) {
            return false;
        }
        return true;
    }

    /**
     * 变量索引 RAG 检索
     */
    public static Map<String, Object> gaiSchemaSearch(String index, String repoSchemaNumber, Float indexsimvalue, int topK,
                                                      String searchType, String type) {

        // Returns null without searching when no vector library number is given, and also when the
        // search result is empty, so callers must handle a null result.
        if (StringUtils.isEmpty(repoSchemaNumber)) {
            log.warn("向量库编码为空");
            return null;
        }

        StopWatch sw = StopWatch.createStarted();
        log.info("<cwzdfx>--通过微服务调用gaiRagSearch, sw={}", sw);
        Map<String, Object> searchResult = null;

        Map<String, Object> map = new HashMap<>(4);
        map.put("query", index);
        map.put("repoSchemaNumber", repoSchemaNumber);
        map.put("similarity", indexsimvalue);
        map.put("topK", topK);
        log.info("<cwzdfx>--指标向量检索入参：" + map);
        String result = VectorSchemaHelper.repoSchemaNumber(map);
        if (StringUtils.isEmpty(result)) {
            log.info("<cwzdfx>--结构化向量检索返回null");
            return null;
        }
        //结果反序列化
        JSONArray jsonArray = JSONArray.parseArray(result);
        searchResult = new HashMap<>(1);

        //iba_index 0
        if ("0".equals(type)) {
            searchResult.put("data", handleIndexResult(jsonArray));
        } else {
            searchResult.put("data", handleParamResult(jsonArray));
        }
        log.info("<cwzdfx>--通过微服务调用gaiRagSearch结束, sw={}, searchResult={}", sw, searchResult);
        return searchResult;
    }

    /**
     * Each hit's chunk is read from the data field named by that hit's own target. Hits without
     * indexType, or with an empty chunk, are dropped. For a derived index the businessId comes
     * from mainIndexId: data {id:"5", indexType:"derive", mainIndexId:"2", name:"Gross margin"}
     * with target "name" and score "0.83" gives {chunk:"Gross margin", businessId:"2",
     * similarity:"0.83"}.
     */
    private static List<Object> handleIndexResult(JSONArray jsonArray) {
        List<Object> list = new ArrayList<>(jsonArray.size());

        for (int i = 0; i < jsonArray.size(); i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String target = jsonObject.getString("target");
            String score = jsonObject.getString("score");
            JSONObject jsonData = jsonObject.getJSONObject("data");
            String businessId = jsonData.getString("id");
            // index=指标 derive=派生指标
            String indexType = jsonData.getString("indexType");
            if (StringUtils.isEmpty(indexType)) {
                continue;
            }
            if ("derive".equals(indexType)) {
                businessId = jsonData.getString("mainIndexId");
            }
            String chunk = jsonData.getString(target);

            if (!StringUtils.isEmpty(chunk)) {
                JSONObject json = new JSONObject(3);
                json.put("chunk", chunk);
                json.put("businessId", businessId);
                json.put("similarity", score);


                list.add(json);
            }
        }

        return list;
    }

    /**
     * 处理iba_param
     */
    private static List<Object> handleParamResult(JSONArray jsonArray) {
        List<Object> list = new ArrayList<>(jsonArray.size());

        for (int i = 0; i < jsonArray.size(); i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String target = jsonObject.getString("target");
            String score = jsonObject.getString("score");
            JSONObject jsonData = jsonObject.getJSONObject("data");

            String businessId = jsonData.getString("id");
            String orgtype = jsonData.getString("orgtype");
            String chunk = jsonData.getString(target);
            if (!kd.bos.util.StringUtils.isEmpty(chunk)) {
                JSONObject json = new JSONObject(4);
                json.put("chunk", chunk);
                json.put("businessId", businessId);
                json.put("similarity", score);
                json.put("orgtype", orgtype);
                list.add(json);
            }
        }

        return list;
    }


    /**
     * 保存大盘数据缓存
     */
    public static void saveTdaCacheInfo(List<JSONObject> list) {
        List<DynamicObject> dyList = new ArrayList<>(list.size());
        for (JSONObject chartData : list) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("iba_chart_data");
            dynamicObject.set("number", chartData.getString("key"));
            dynamicObject.set("cachedata_tag", JSON.toJSONString(chartData));
            dyList.add(dynamicObject);
        }
        if (dyList.size() > 0) {
            SaveServiceHelper.save(dyList.toArray(new DynamicObject[0]));
        }
    }
}
