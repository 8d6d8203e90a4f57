/*
 * Runs a risk-index attribution and passes its result to the render and chat flow. The input map
 * is parsed into an AttributionAction and run. The result is serialized into a one-entry cache map
 * and queued for rendering under AgentEnum.ADTRI. Then a FETCH_DATA chain-thinking finished
 * message is sent, the raw input is saved as JSON history, and the render queue is started. The
 * start call comes last, so the queue already holds this result when rendering begins.
 */
package kd.macc.iba.attribution;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.attribution.model.AttributionResult;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfo;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.AgentEnum;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.helper.ChainThinkingHelper;
import kd.macc.iba.diagnosis.helper.ChatHistoryHelper;
import kd.macc.iba.diagnosis.helper.MetricInitiateUtil;
import kd.macc.iba.diagnosis.param.TaskFlowParam;
import kd.macc.iba.diagnosis.render.InvokeRenderHelper;

/**
 * 风险指标归因分析
 */
public class RiskIndexAttributionAction {

    private static final Log log = LogFactory.getLog(RiskIndexAttributionAction.class);

    private final Map<String, String> inputParam;

    private final TaskFlowParam taskFlowParam;

    public RiskIndexAttributionAction(Map<String, String> inputParam) {
        this.inputParam = inputParam;
        // Built from the same map as inputParam, so the session id, run id and identify type used
        // later all come from the caller's input.
        this.taskFlowParam = new TaskFlowParam(inputParam);
    }

    /**
     * 风险指标分析
     */
    public void analysis() {

        // The action is built and run first, so any exception it throws stops the method before
        // anything is queued, messaged or saved.
        AttributionAction attributionAction = buildAttributionAction();
        AttributionResult attributionResult = attributionAction.invokeAction();
        Map<String, Object> cacheMap = new HashMap<>(1);
        // The cache entry holds the result as a JSON string, not the object, under the single key
        // "attributionResult".
        cacheMap.put("attributionResult", SerializationUtils.toJsonString(attributionResult));
        // 加入渲染队列
        BizRenderInfo bizRenderInfo = new BizRenderInfo(taskFlowParam, AgentEnum.ADTRI, Collections.singletonList(cacheMap));
        // This only adds to the queue; nothing is rendered until startBizAgentQueue runs at the
        // end of the method.
        InvokeRenderHelper.addBizAgentQueue(bizRenderInfo);

        // 发送取数思考完成消息
        String chatSessionId = taskFlowParam.getChatSessionId();
        String runId = taskFlowParam.getRunId();
        ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.FETCH_DATA, "", true);
        // The run id from TaskFlowParam ties this message to the same run that the render queue is
        // started for below.
        ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId, runId, thinkInfo);

        // 保存参数
        ChatHistoryHelper.saveParamHistory(JSON.toJSONString(inputParam));

        // 开始渲染智能体队列
        InvokeRenderHelper.startBizAgentQueue(taskFlowParam.getIdentifyType(),
                taskFlowParam.getChatSessionId(), taskFlowParam.getRunId(), "");
    }

    private AttributionAction buildAttributionAction() {
        Map<String, String> actionParam = new HashMap<>();
        // Only the "statisticsMap" entry is copied into the action parameters; no other input key
        // is passed through this map.
        actionParam.put("statisticsMap", inputParam.get("statisticsMap"));

        // 解析维度参数
        String dimensionParamsJson = inputParam.get("dimensionParams");
        // The "dimensionParams" value is read as a JSON array string and turned into a map of
        // JSONObjects by MetricInitiateUtil.handleParamMap; it becomes the action's index
        // parameters.
        Map<String, JSONObject> indexParam = MetricInitiateUtil.handleParamMap(JSONArray.parseArray(dimensionParamsJson));
        return new AttributionAction(actionParam, indexParam);
    }
}
