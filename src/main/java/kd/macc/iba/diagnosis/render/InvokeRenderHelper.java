/*
 * Collects render requests for the current thread and, when started, sends each one to the handler
 * for its agent type. It then saves the chart data the handlers produced and turns it into iframe
 * messages, sends error messages, and may run one prompt-based reasoning step. Last, it sends
 * follow-up suggestions and handles index subscriptions. Every BizRenderInfo must be added with
 * addBizAgentQueue on the same thread before startBizAgentQueue runs, because that method reads
 * the thread-local list and removes it at the end. The FETCH_DATA chain-of-thought event always
 * opens the run, and THINKING events appear only when a prompt runs.
 */
package kd.macc.iba.diagnosis.render;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.attribution.helper.AttributionHelper;
import kd.macc.iba.compose.IndexTraceHelper;
import kd.macc.iba.diagnosis.cache.IndexRedis;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfo;
import kd.macc.iba.diagnosis.chat.ChatMsgSender;
import kd.macc.iba.diagnosis.chat.PromptMessageCallback;
import kd.macc.iba.diagnosis.chat.model.ChatHistoryDetail;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.AgentEnum;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.helper.ChainThinkingHelper;
import kd.macc.iba.diagnosis.helper.ChartToolHelper;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;
import kd.macc.iba.diagnosis.helper.ChatHistoryHelper;
import kd.macc.iba.diagnosis.helper.GaiProcessHelper;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.FollowUpAgentMsg;
import kd.macc.iba.diagnosis.msg.IframeAgentMsg;
import kd.macc.iba.diagnosis.msg.MarkdownAgentMsg;
import kd.macc.iba.diagnosis.render.statistic.IndexQueryRenderHandler;
import kd.macc.iba.helper.WebUrlHelper;
import kd.macc.iba.indexsubscription.IndexSubscriptionHelper;
import kd.macc.iba.indexsubscription.SubscriptionMessageHelper;

/**
 * 通过队列进行调用上层渲染方法
 *
 * 通过 ThreadLocal 进行隔离，避免不同请求的线程间进行穿透。
 *
 */
public class InvokeRenderHelper {
    private static final Log log = LogFactory.getLog(InvokeRenderHelper.class);

    /**
     * 队列的 key
     */
    private static final String KEY_QUEUE_PREFIX = "iba:render:invoke:queue:";

    /**
     * 队列容器，存放需要调用的参数类
     */
    private static final ThreadLocal<List<BizRenderInfo>> bizRenderInfoListTL = new ThreadLocal<>();

    /**
     * 添加队列
     * @param bizRenderInfo 需要执行中转的数据
     */
    public static void addBizAgentQueue(BizRenderInfo bizRenderInfo) {
        // The whole request is serialized into the log before it is queued, so the log shows
        // exactly what each handler will receive.
        log.info("addBizAgentQueue runId: {}, content: {}", bizRenderInfo.getRunId(), JSON.toJSONString(bizRenderInfo));
        // getBizRenderInfoList creates the thread's list on first use, so the first add on a fresh
        // thread needs no setup.
        getBizRenderInfoList().add(bizRenderInfo);
    }
    /**
     * 开始执行队列中的渲染
     * @param chatSessionId 聊天会话id
     */
    public static void startBizAgentQueue(String identifyType, String chatSessionId, String runId, String errorInfo) {
        try {
        //发送chain-of-thought事件
        ChainThinkingHelper.sendChainThinkingMsg(chatSessionId, ThinkCategoryType.FETCH_DATA);
        // The caller's errorInfo is sent and cached before any queued item renders, so it appears
        // ahead of all results for this runId.
        if (StringUtils.isNotEmpty(errorInfo)){
            ChatMsgSender.sendMsg(chatSessionId,errorInfo);
            ChatCacheHelper.cacheSaveAgentMsg(runId,new MarkdownAgentMsg(errorInfo));
        }
        // The capacity of 8 is only a starting size; the list grows with the number of items that
        // yield chart data.
        List<JSONObject> chartDataList = new ArrayList<>(8);
        // The switch picks the handler by agent type, and any type it does not list falls to
        // BaseRenderHandler. After the handler runs, any chart data it left on the item is
        // collected; items without chart data add nothing.
        for (BizRenderInfo bizRenderInfo : getBizRenderInfoList()) {
            AgentEnum agentEnum = bizRenderInfo.getAgentEnum();
            switch (agentEnum) {
                case OPFR:
                    ProfitNRatesHandler.render(bizRenderInfo);
                    break;
                case FIA:
                    IndexQueryRenderHandler.render(bizRenderInfo);
                    break;
                case ADTRI:
                    AttributionHelper.render(bizRenderInfo);
                    break;
                case BLOOD: // 血缘
                    IndexTraceHelper.render(bizRenderInfo);
                    break;
                default:
                    BaseRenderHandler.render(bizRenderInfo);
            }
            // Only non-null chart data is kept, so the saved rows and the iframe messages built
            // later stay one-to-one with this list.
            if (bizRenderInfo.getChartData() != null){
                chartDataList.add(bizRenderInfo.getChartData());
            }
        }

        //缓存数据进行存储
        saveChartData(chartDataList);
        //构建AgentMsgList
        List<AgentMsg> chartAgentMsgList =buildChartAgentMsg(chartDataList);

        //缓存消息到记录表
        for (AgentMsg agentMsg : chartAgentMsgList) {
            // Chart messages are cached in the same order as the chart list, which is also the
            // order they are sent later.
            ChatCacheHelper.cacheSaveAgentMsg(runId,agentMsg);
        }

        // This second pass runs after rendering and chart caching, so per-item error messages
        // reach the session before the chart iframes, which are sent only in the branch below.
        for (BizRenderInfo bizRenderInfo : getBizRenderInfoList()) {
            if (StringUtils.isNotEmpty(bizRenderInfo.getErrorMessage())) {
                ChatMsgSender.sendMsg(chatSessionId, bizRenderInfo.getErrorMessage());
                ChatCacheHelper.cacheSaveAgentMsg(runId,new MarkdownAgentMsg(bizRenderInfo.getErrorMessage()));
            }
        }

        // 是否触发prompt推理结果生成
        BizRenderInfo hasPromptBizRenderInfo = null;
        // Only the first item with a non-empty prompt number that GaiProcessHelper recognises
        // triggers prompt generation. The loop stops there, and any later prompt items are
        // ignored.
        for (BizRenderInfo bizRenderInfo : getBizRenderInfoList()) {
            if (StringUtils.isNotEmpty(bizRenderInfo.getPromptNumber()) && GaiProcessHelper.existsPromptNumber(bizRenderInfo.getPromptNumber())) {
                hasPromptBizRenderInfo = bizRenderInfo;
                break;
            }
        }

        if (hasPromptBizRenderInfo != null) {
            // In this branch the FETCH_DATA finished event carries false as its third argument,
            // while the no-prompt branch passes true.
            ChainThinkInfo fetchDataThinkInfo = new ChainThinkInfo(ThinkCategoryType.FETCH_DATA,"",false);
            ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId,runId,fetchDataThinkInfo);
            //发送chain-of-thought事件
            PromptMessageCallback pmCallback = new PromptMessageCallback() {
                @Override
                public void onLlmThink(String llmThink) {
                    // Each reasoning chunk from the model is forwarded as it arrives, as a
                    // THINKING chain event.
                    ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.THINKING,llmThink);
                    ChainThinkingHelper.sendChainThinkingMsg(chatSessionId,thinkInfo);
                }

                @Override
                public void onLlmThinkFinished() {
                    ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.THINKING,"",true);
                    ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId,runId,thinkInfo);

                    // Chart iframes are sent only once thinking has finished, so in the session
                    // they follow the reasoning text and not the other way round.
                    ChatMsgSender.sendMsgList(chatSessionId, chartAgentMsgList);
                }

                @Override
                public void onLlmMessage(String llmMessage) {
                    // Answer chunks go straight to the session as they stream in.
                    ChatMsgSender.sendMsg(chatSessionId, llmMessage);
                }
            };
            // 触发prompt推理结果生成
            String userInput;
            // A non-empty promptUserInput takes priority over the plain userInput as the text
            // given to the prompt.
            if (StringUtils.isNotEmpty(hasPromptBizRenderInfo.getPromptUserInput())) {
                userInput = hasPromptBizRenderInfo.getPromptUserInput();
            } else {
                userInput = hasPromptBizRenderInfo.getUserInput();
            }
            try {
                // notPrintMsgTL is true only while the prompt call runs. The finally block removes
                // it even when the call throws, so the value does not stay on a reused thread.
                ChatMsgSender.notPrintMsgTL.set(true);
                GaiProcessHelper.prompt(chatSessionId, hasPromptBizRenderInfo.getPromptNumber(), userInput, hasPromptBizRenderInfo.getPromptVarMap(), pmCallback);
            } finally {
                ChatMsgSender.notPrintMsgTL.remove();
            }
            // After the prompt returns, the callback holds the full reasoning and answer. The
            // reasoning is cached as a finished THINKING agent message, and the answer is cached
            // as a one-element Markdown list inside a robot ANSWER history detail.
            ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.THINKING,pmCallback.getThink(),true);
            ChainThinkingHelper.cacheChainThinkingAgentMsg(runId,thinkInfo.buildAgentMsg());
            String content = JSON.toJSONString(Collections.singletonList(new MarkdownAgentMsg(pmCallback.getMessage())));
            ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot", content, runId, MsgTypeEnum.ANSWER);
            ChatCacheHelper.cacheChatDetail(runId,chatDetail);
        } else {
            // With no prompt to run, fetching is marked finished and the chart iframes are sent
            // straight away.
            ChainThinkInfo fetchDataThinkInfo = new ChainThinkInfo(ThinkCategoryType.FETCH_DATA,"",true);
            ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId,runId,fetchDataThinkInfo);

            // 没有触发prompt推理结果生成，发送AgentMsgList
            ChatMsgSender.sendMsgList(chatSessionId, chartAgentMsgList);
        }
        //猜你想问
        AgentMsg followupAgentMsg = sendFollowUpReturn(identifyType,runId,chatSessionId);
        // A follow-up message is cached only when one was found and sent.
        if (followupAgentMsg != null){
            ChatCacheHelper.cacheSaveAgentMsg(runId,followupAgentMsg);
        }

        // 对指标订阅的数据进行处理
        dealSubscriptionRecord(runId);

        } finally {
            // 清空当前线程的队列，避免线程复用时重复渲染
            bizRenderInfoListTL.remove();
        }
    }


    /**
     * 发送猜你想问返回
     * @param identifyType
     */
    private static AgentMsg sendFollowUpReturn(String identifyType,String runId,String chatSessionId) {
        // The chat history record is looked up by identifyType; with none, there is no follow-up
        // to return.
        DynamicObject chatHistoryDy = ChatHistoryHelper.loadDyByIdentifyType(identifyType);
        if (Objects.isNull(chatHistoryDy)){
            return null;
        }
        DynamicObjectCollection chatRowCol = chatHistoryDy.getDynamicObjectCollection("entryentity");
        // Keeps only the entryentity rows belonging to this runId; an empty result means there are
        // no follow-up suggestions for this run.
        List<DynamicObject> currentRunIds = (List<DynamicObject>) chatRowCol.stream().filter(chat -> runId.equals(chat.getString("runid"))).collect(Collectors.toList());
        //没找到说明没有猜你想问
        if (CollectionUtils.isEmpty(currentRunIds)){
            return null;
        }
        FollowUpAgentMsg followUpAgentMsg = new FollowUpAgentMsg();
        JSONObject resultContent = new JSONObject();
        followUpAgentMsg.setContent(resultContent);
        resultContent.put("runId",runId);
        for (DynamicObject chat : currentRunIds) {
            String msgtype = chat.getString("msgtype");
            // Only FOLLOW_UP and QUESTION rows with a non-empty content_tag take part; all other
            // rows are skipped.
            if (!MsgTypeEnum.FOLLOW_UP.getValue().equals(msgtype)
                    && !MsgTypeEnum.QUESTION.getValue().equals(msgtype)){continue;}
            String content_tag = chat.getString("content_tag");
            if (StringUtils.isEmpty(content_tag)){
                continue;
            }
            // content_tag holds a JSON array, and only its first element is read. A FOLLOW_UP row
            // supplies content.userInput, while a QUESTION row supplies content as a plain string.
            JSONArray jsonArray = JSONObject.parseArray(content_tag);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // Each matching row overwrites oldInput, so the last one wins. For example, a QUESTION
            // row with "a" followed by a FOLLOW_UP row with userInput "b" leaves oldInput as "b".
            if (MsgTypeEnum.FOLLOW_UP.getValue().equals(msgtype)){
                JSONObject content = jsonObject.getJSONObject("content");
                resultContent.put("oldInput",content.getString("userInput"));
            }else {
                resultContent.put("oldInput",jsonObject.getString("content"));
            }
        }
        // The message is sent even when no row set oldInput; its content then holds only runId.
        ChatMsgSender.sendMsg(chatSessionId,followUpAgentMsg);
        return followUpAgentMsg;
    }

    /**
     * 处理订阅记录，并调用方法发送消息
     * @param runId 聊天记录id
     */
    private static void dealSubscriptionRecord(String runId) {
        // Subscription state for the run is read from the cache under "IndexSubscription_" plus
        // the runId.
        String indexSubscriptionStr = IndexRedis.get("IndexSubscription_" + runId);
        try {
            JSONObject indexSubscription = JSONObject.parseObject(indexSubscriptionStr);
            String subscribeNum = indexSubscription.getString("indexSubscriptionNumber");
            // Only when isTaskSchedule is the exact string "true" is a subscribe record added,
            // followed by a SUCCESS message for that subscription number.
            if ("true".equals(indexSubscription.getString("isTaskSchedule"))) {
                IndexSubscriptionHelper.addSubscribeRecord(subscribeNum,runId);
                SubscriptionMessageHelper.sendMsgBySubscriptionNum(subscribeNum, SubscriptionMessageHelper.MsgType.SUCCESS);
            }
        } catch (Exception e){
            // Any failure in parsing or handling is caught and logged together with the raw cached
            // value, so the render flow still reaches its cleanup step.
            log.warn("<wf_cwzdfx>--InvokeRenderHelper 未进入指标订阅流程，缓存：{}", JSON.toJSONString(indexSubscriptionStr));
        }
    }


    /**
     * 根据图表数据构建iframe消息集合
     * @param chartDataList 图表数据
     * @return list
     */
    private static List<AgentMsg> buildChartAgentMsg(List<JSONObject> chartDataList) {
        // A null or empty input returns a new empty list, so callers can loop over it and send it
        // without a null check.
        if (CollectionUtils.isEmpty(chartDataList)){
            return new ArrayList<>(0);
        }
        List<AgentMsg> chartAgentMsgList = new ArrayList<>(chartDataList.size());
        for (JSONObject chartData : chartDataList) {
            String key = chartData.getString("key");
            // Each chart gets its own iframe. The style makes it 32px wider and moves it 16px
            // left, so it extends 16px past each side.
            IframeAgentMsg iframeAgentMsg = ChartToolHelper.drawBaseChart();
            iframeAgentMsg.getStyle().put("width","calc(100% + 32px)");
            iframeAgentMsg.getStyle().put("left","-16px");
            // The chart key goes into the page URL, and the same key is stored as the number of
            // the iba_chart_data row that saveChartData writes.
            iframeAgentMsg.setSrc(WebUrlHelper.getWebUrl() + "/mobile.html?form=iba_graphic_mb&key=" + key);
            chartAgentMsgList.add(iframeAgentMsg);
        }
        return chartAgentMsgList;
    }

    /**
     * 保存图表数据
     * @param chartDataList 图表数据
     */
    private static void saveChartData(List<JSONObject> chartDataList) {
        // When there is no chart data, nothing is created or saved.
        if (CollectionUtils.isEmpty(chartDataList)){
            return;
        }
        List<DynamicObject> chartDyList = new ArrayList<>(chartDataList.size());
        for (JSONObject chartData : chartDataList) {
            // Each chart becomes one new iba_chart_data row holding its key and its full JSON; all
            // rows are saved in a single batch call.
            DynamicObject chartDy = BusinessDataServiceHelper.newDynamicObject("iba_chart_data");
            chartDy.set("number",chartData.getString("key"));
            chartDy.set("cachedata_tag",JSON.toJSONString(chartData));
            chartDyList.add(chartDy);
        }
        SaveServiceHelper.save(chartDyList.toArray(new DynamicObject[0]));
    }

    /**
     * 获取队列容器，如果为空则进行初始化
     * @return 队列容器
     */
    private static List<BizRenderInfo> getBizRenderInfoList() {
        // The list is created lazily and stored per thread, so requests running on different
        // threads never share a queue.
        List<BizRenderInfo> bizRenderInfoList = bizRenderInfoListTL.get();
        if (bizRenderInfoList == null){
            bizRenderInfoList = new ArrayList<>();
            bizRenderInfoListTL.set(bizRenderInfoList);
        }
        return bizRenderInfoList;
    }
}
