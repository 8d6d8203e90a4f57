/*
 * Serves as a GPT action that turns one step's input map into queued render requests and runs them
 * right away on the same thread through InvokeRenderHelper. An attribution result is queued first
 * as an ADTRI request. fetchData rows are then grouped by agent type: FIA rows are split further
 * by analysis type, OPFR rows go into a single request, and every other row gets its own request.
 * Output goes to the chat session, so the returned map is always empty.
 */
package kd.macc.iba.diagnosis.render;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.AgentEnum;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.diagnosis.param.TaskFlowParam;

public class PrepareRenderNewUtil implements IGPTAction {

    private static final Log log = LogFactory.getLog(PrepareRenderNewUtil.class);
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
        // Logs the full input map so each run's parameters can be traced.
        log.info("action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));

        String runId = inputParam.get("runId");
        String identifyType = inputParam.get("identifyType");
        String userInput = inputParam.get("userInput");
        String chatSessionId = inputParam.get("chatSessionId");
        String fetchDataStr = inputParam.get("fetchData");
        String attributionResult = inputParam.get("attributionResult");
        String errorMsg = inputParam.get("errorMsg");

        String statisticsMapStr = inputParam.get("statisticsMap");
        String statisticsParamStr = inputParam.get("statisticsParam");
        // The statistics map and parameters are parsed once and passed only to FIA requests.
        JSONObject statisticsMap = JSONObject.parseObject(statisticsMapStr);
        JSONObject statisticsParam = JSONObject.parseObject(statisticsParamStr);

        List<Map> fetchData = JSONArray.parseArray(fetchDataStr, Map.class);

        // The agentenum value is turned into a string with + "", so a missing value becomes "null"
        // before the enum lookup.
        Map<AgentEnum, List<Map<String, Object>>> dataMap = new HashMap<>(1);
        fetchData.stream().forEach(v -> {
            AgentEnum agentenum = AgentEnum.getEnumByCode(v.get("agentenum") + "");
            dataMap.computeIfAbsent(agentenum, k -> new ArrayList<>()).add(v);
        });

        log.info("进入输出结点，需要输出个数：{}，分别是：{}", dataMap.size(), dataMap.keySet());
        // An attribution result is queued before any fetchData group, so it renders first within
        // this run.
        if (!StringUtils.isEmpty(attributionResult)){
            TaskFlowParam taskFlowParam = new TaskFlowParam(inputParam);
            Map<String,Object> cacheMap = new HashMap<>(1);
            cacheMap.put("attributionResult",attributionResult);
            // The ADTRI request is built from the whole input map through TaskFlowParam, and its
            // data is a single map holding the raw attributionResult string.
            BizRenderInfo bizRenderInfo = new BizRenderInfo(taskFlowParam, AgentEnum.ADTRI,
                    Collections.singletonList(cacheMap));
            InvokeRenderHelper.addBizAgentQueue(bizRenderInfo);
        }


        // 记录不需要生成cot的类型
        Set<String> noNeedCOT = new HashSet<>(8);

        dataMap.forEach((k, v) -> {
            switch (k) {
                case FIA:
                    // 按分析类型分组
                    Map<Object, List<Map<String, Object>>> group = v.stream().collect(Collectors.groupingBy(e -> Optional.ofNullable(e.get("analysis_type")).orElse("")));

                    Set<Map.Entry<Object, List<Map<String, Object>>>> entries = group.entrySet();
                    // 一次循环只能处理一个分析类型的渲染。
                    for (Map.Entry<Object, List<Map<String, Object>>> entry : entries) {
                        // The grouping key becomes a string, and that string selects the
                        // AnalysisTypeEnum for the group.
                        String keyStr = entry.getKey() + "";
                        AnalysisTypeEnum analysisTypeEnum = AnalysisTypeEnum.getAnalysisTypeEnum(keyStr);
                        List<Map<String, Object>> value = entry.getValue();
                        // Counts the rows carrying an "error" key. For example, if all 3 rows of a
                        // group have errors, the count equals the group size and the type is
                        // marked as needing no chain of thought.
                        List<Map<String, Object>> list = value.stream().filter(it -> it.containsKey("error")).collect(Collectors.toList());
                        //没有prompt编号或所有数据都报错时不生成cot
                        if (StringUtils.isEmpty(analysisTypeEnum.getPromptNumber()) ||  list.size() == value.size()){
                            noNeedCOT.add(keyStr);
                        }
                        // 添加渲染队列
                        InvokeRenderHelper.addBizAgentQueue(new BizRenderInfo(chatSessionId, runId, identifyType, userInput, k, value, statisticsMap, statisticsParam));
                    }
                    break;

                case OPFR:
                    String opfrType = AgentEnum.OPFR.getType();
                    // OPFR is always marked as needing no chain of thought, whatever its rows
                    // hold.
                    noNeedCOT.add(opfrType);
                    // All OPFR rows go into one request, which carries no statistics data.
                    InvokeRenderHelper.addBizAgentQueue(new BizRenderInfo(chatSessionId, runId, identifyType, userInput, k, v));
                    break;
                default:
                    // Any other agent type gets one request per row, each wrapped in a
                    // single-element list.
                    v.forEach(a -> {
                        InvokeRenderHelper.addBizAgentQueue(new BizRenderInfo(chatSessionId, runId, identifyType, userInput, k, Collections.singletonList(a)));
                    });
            }
        });

        // Rendering starts only after every request is queued, and errorMsg is passed along so it
        // is sent before any result.
        InvokeRenderHelper.startBizAgentQueue(identifyType,chatSessionId,runId,errorMsg);

        log.info("action: {}, result：{}", action, "");
        // Always returns an empty map, since all output reaches the user through the chat session.
        return Collections.emptyMap();
    }

}
