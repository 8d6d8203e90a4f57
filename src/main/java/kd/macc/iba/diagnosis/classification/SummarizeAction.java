/*
 * Handles three chat actions for the diagnosis assistant: a fixed reply when a sensitive question
 * is intercepted, a general question answered by a model prompt, and a summary built on the latest
 * answer in a conversation. invokeAction dispatches by action name. general and summarize both end
 * in invokePrompt, which streams model thinking and message text to the session through a callback
 * and then caches the thinking and the final answer. Every path caches its answer as a robot
 * ANSWER chat detail keyed by runId, so replies land in stored history as well as in the live
 * session.
 */
package kd.macc.iba.diagnosis.classification;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfo;
import kd.macc.iba.diagnosis.chat.ChatMsgSender;
import kd.macc.iba.diagnosis.chat.PromptMessageCallback;
import kd.macc.iba.diagnosis.chat.model.ChatHistoryDetail;
import kd.macc.iba.diagnosis.enums.ClassificationEnum;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.helper.ChainThinkingHelper;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;
import kd.macc.iba.diagnosis.helper.ChatHistoryHelper;
import kd.macc.iba.diagnosis.helper.GaiProcessHelper;
import kd.macc.iba.diagnosis.msg.MarkdownAgentMsg;

public class SummarizeAction implements IGPTAction {

    private static final Log log = LogFactory.getLog(SummarizeAction.class);
    /**
     * 总结问题
     */
    private static final String PROMPT_SUMMARIZE = "prompt-25010912EA8E2C";

    /**
     * 通用问答
     */
    private static final String PROMPT_GENERAL = "prompt-240708F80A1EA9";


    /**
     * The returned map is always empty, because results reach the user only through messages the
     * handlers send and cache; an unrecognised action does nothing.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
        log.info("action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));
        Map<String, String> result = new HashMap<>(8);

        switch (action) {
            case "qing_summarize":
                summarize(inputParam);
                break;
            case "qing_general":
                general(inputParam);
                break;
            case "qing_sensitive":
                sensitive(inputParam);
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * 敏感词拦截
     *
     * @param params
     */
    private static void sensitive(Map<String, String> params) {
        String chatSessionId = params.get("chatSessionId");
        String identifyType = params.get("identifyType");
        String runId = params.get("runId");

        // Closes the intent step of the thinking chain as finished, tagged with the
        // public-health-threat classification bridge, before the fixed reply is sent.
        ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.INTENT, ClassificationEnum.PUBLIC_HEALTH_THREAT.getBridge(), true);
        ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId, runId, thinkInfo);

        // Loads the localized capability description under key SidebarSummarizeAction_0 in the
        // macc-iba-business resource, with the Chinese text passed as the default text.
        String result = ResManager.loadKDString("我是智能财务诊断分析助手，我的核心能力是财务诊断分析和财务指标查询，能帮您查询并分析财务指标，了解企业综合健康度、行业位置和潜在经营及财务风险。具体来说，我能够帮您查询并分析以下内容：\n" +
                        "**1. 财务数据查询**：获取并比较本公司与同行业其他公司的财务指标，例如，查询环宇汽车2024年第一季度的净资产收益率。\n" +
                        "**2. 财务指标分析**：深入分析本公司与同行业公司的财务数据，例如，分析环宇汽车2024年第一季度的偿债能力。",
                "SidebarSummarizeAction_0", "macc-iba-business", new Object[0]);
        MarkdownAgentMsg markdownAgentMsg = new MarkdownAgentMsg(result);
        ChatMsgSender.sendMsg(chatSessionId, markdownAgentMsg);

        //缓存问答详情
        String content = JSON.toJSONString(Collections.singletonList(markdownAgentMsg));
        // The reply is stored as a single-element JSON list of agent messages, the same shape
        // invokePrompt caches, so history entries from every action have the same form.
        ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot", content, runId, MsgTypeEnum.ANSWER);
        ChatCacheHelper.cacheChatDetail(runId, chatDetail);
    }

    /**
     * 通用问答
     *
     * @param inputParam 用户问题
     */
    private void general(Map<String, String> inputParam) {
        String input = inputParam.get("input");
        String identifyType = inputParam.get("identifyType");
        String chatSessionId = inputParam.get("chatSessionId");
        String runId = inputParam.get("runId");

        // General questions send the raw input with no template variables, so varMap is null here.
        invokePrompt(identifyType, chatSessionId, runId, PROMPT_GENERAL, input, null);
    }

    /**
     * 总结问题
     *
     * @param inputParam 用户问题
     */
    private void summarize(Map<String, String> inputParam) {
        String input = inputParam.get("input");
        String identifyType = inputParam.get("identifyType");
        String chatSessionId = inputParam.get("chatSessionId");
        String runId = inputParam.get("runId");
        //取最近的有内容的返回结果
        DynamicObject dynamicObject = ChatHistoryHelper.loadDyByIdentifyType(identifyType);
        // The record looked up by identifyType must exist, since its entry collection is read
        // directly.
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        String resultStr = "";
        // Walks from the last row to the first and stops at the first ANSWER row with a non-empty
        // content_tag. For example, rows [answer "A", question, answer ""] yield "A". If no row
        // qualifies, resultStr stays empty and the prompt gets an empty resultstr.
        for (int i = entryEntity.size() - 1; i >= 0; i--) {
            DynamicObject dy = entryEntity.get(i);
            String msgtype = dy.getString("msgtype");
            String content_tag = dy.getString("content_tag");
            if (MsgTypeEnum.ANSWER.getValue().equals(msgtype) && StringUtils.isNotEmpty(content_tag)) {
                resultStr = content_tag;
                break;
            }
        }
        // The earlier answer text is passed as template variable resultstr alongside the user
        // input.
        Map<String, String> varMap = new HashMap<>(8);
        varMap.put("resultstr", resultStr);
        invokePrompt(identifyType, chatSessionId, runId, PROMPT_SUMMARIZE, input, varMap);

    }

    /**
     * 发送消息
     *
     * @param identifyType 分析归因id
     * @param chatSessionId 会话id
     * @param runId 请求runid
     * @param promptNumber 提示语number
     * @param input 用户输入
     * @param varMap 变量
     */
    private void invokePrompt(String identifyType, String chatSessionId, String runId, String promptNumber, String input, Map<String, String> varMap) {
        try {
            // The callback forwards thinking fragments and message text to the session as they
            // arrive, and onLlmThinkFinished marks the thinking step finished for this run.
            PromptMessageCallback pmCallback = new PromptMessageCallback() {

                @Override
                public void onLlmThink(String llmThink) {
                    ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.THINKING, llmThink);
                    ChainThinkingHelper.sendChainThinkingMsg(chatSessionId, thinkInfo);
                }

                @Override
                public void onLlmThinkFinished() {
                    ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.THINKING, "", true);
                    ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId, runId, thinkInfo);
                }

                @Override
                public void onLlmMessage(String llmMessage) {
                    ChatMsgSender.sendMsg(chatSessionId, llmMessage);
                }
            };

            try {
                // The thread-local flag is set only around the prompt call and removed in finally,
                // so it cannot stay set on this thread for later work, even when prompt throws.
                ChatMsgSender.notPrintMsgTL.set(true);
                GaiProcessHelper.prompt(chatSessionId, promptNumber, input, varMap, pmCallback);
            } finally {
                ChatMsgSender.notPrintMsgTL.remove();
            }

            // After prompt returns, the callback's getThink and getMessage supply what is cached
            // under runId: the thinking as a finished chain message and the answer as a single
            // markdown message.
            ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.THINKING, pmCallback.getThink(), true);
            ChainThinkingHelper.cacheChainThinkingAgentMsg(runId, thinkInfo.buildAgentMsg());
            String content = JSON.toJSONString(Collections.singletonList(new MarkdownAgentMsg(pmCallback.getMessage())));
            ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot", content, runId, MsgTypeEnum.ANSWER);
            ChatCacheHelper.cacheChatDetail(runId, chatDetail);
        } catch (Exception e) {
            log.error("invokePrompt error", e);
            MarkdownAgentMsg errorMsg = new MarkdownAgentMsg(ResManager.loadKDString("服务暂时不可用，请稍后重试。",
                    "SummarizeAction_0", "macc-iba-business", new Object[0]));
            ChatMsgSender.sendMsg(chatSessionId, errorMsg);
            String content = JSON.toJSONString(Collections.singletonList(errorMsg));
            ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot", content, runId, MsgTypeEnum.ANSWER);
            ChatCacheHelper.cacheChatDetail(runId, chatDetail);
        }
    }

}
