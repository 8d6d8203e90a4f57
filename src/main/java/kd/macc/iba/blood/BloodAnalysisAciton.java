/*
 * Handles the lineage analysis action called through the GPT action interface. It first reports
 * the intent step of the chain of thinking as finished. Then, if analysisParams is present, it
 * builds a render payload for the BLOOD agent, queues it and starts the queue. The input map is
 * returned unchanged in every case.
 */
package kd.macc.iba.blood;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfo;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.AgentEnum;
import kd.macc.iba.diagnosis.enums.ClassificationEnum;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.helper.ChainThinkingHelper;
import kd.macc.iba.diagnosis.render.InvokeRenderHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 血缘分析action
 **/
public class BloodAnalysisAciton implements IGPTAction {

    private static final Log log = LogFactory.getLog(BloodAnalysisAciton.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
        log.info("action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));
        String chatSessionId = inputParam.get("chatSessionId");
        String runId = inputParam.get("runId");
        ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.INTENT,
                ClassificationEnum.MANAGEMENT_DIAGNOSIS.getBridge());
        // Sent before analysisParams is checked, so the intent step is marked finished even when
        // nothing is queued.
        ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId, runId, thinkInfo);
        String analysisParams = inputParam.get("analysisParams");
        // A missing or empty analysisParams ends the action early without queuing any render.
        if (StringUtils.isEmpty(analysisParams)) {
            return inputParam;
        }
        JSONObject jsonObject = BloodAnalysisHelper.buildJsonObj(inputParam);
        // analysisParams must be JSON text, and userInput is read from it; if parsing fails,
        // nothing is queued.
        JSONObject analysisParamJsonObj = JSON.parseObject(analysisParams);
        log.info("wf_cwzdfx BloodAnalysisAciton jsonObject {}", jsonObject.toJSONString());
        String identifyType = inputParam.get("identifyType");
        String userInput = analysisParamJsonObj.getString("userInput");
        // 将分析渲染指令加入队列
        BizRenderInfo bizRenderInfo = new BizRenderInfo(chatSessionId, runId, identifyType, userInput,
                AgentEnum.BLOOD, Collections.singletonList(jsonObject));
        // The render info is added to the queue before the queue is started, so the start call has
        // this entry waiting; the last argument passed to the start call is an empty string.
        InvokeRenderHelper.addBizAgentQueue(bizRenderInfo);
        // 尝试投递队列
        InvokeRenderHelper.startBizAgentQueue(identifyType, chatSessionId, runId, "");
        return inputParam;
    }
}
