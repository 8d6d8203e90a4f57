/*
 * Handles one chat request arriving as a JSON user message and routes it by its confirm field: a
 * plain question resumes the session's task flow, "ok" or "cancel" answers a clarification card,
 * and "stop" halts the running chat. Replies reach the client through SseMsgSender's per-thread
 * queue, which the caller must have set up. An end message is always queued. Afterwards, except
 * after a stop, the thinking, agent and answer messages cached for the current run are merged into
 * one history record, and that run's cache is cleared.
 */
package kd.macc.iba.diagnosis.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.diagnosis.cache.IndexRedis;
import kd.macc.iba.diagnosis.chat.model.ChatHistoryDetail;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;
import kd.macc.iba.diagnosis.helper.ChatHistoryHelper;
import kd.macc.iba.diagnosis.helper.GaiProcessHelper;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.IndicatorAgentMsg;
import kd.macc.iba.diagnosis.msg.MarkdownAgentMsg;
import kd.macc.iba.diagnosis.msg.StopMsg;
import kd.macc.iba.diagnosis.msg.TextAgentMsg;
import kd.macc.iba.diagnosis.msg.UserMsg;
import kd.macc.iba.diagnosis.paramclear.ParamVectorNewHandler;

public class GptChatServiceImpl implements IGptChatService {

    private static final Log log = LogFactory.getLog(GptChatServiceImpl.class);


    /**
     * Errors never leave this method: a KDBizException shows its own text to the user, while any
     * other exception shows the localized session-timeout text.
     */
    @Override
    public void processUserMsg(String userMsgJson) {
        log.info("开始处理对话消息: {}", userMsgJson);
        String identifyType = null;
        // Stays true on every path except "stop", so failed requests still save whatever the run
        // cached.
        boolean shouldSaveHistory = true;
        try {
            UserMsg userMsg = JSON.parseObject(userMsgJson, UserMsg.class);

            identifyType = userMsg.getIdentifyType();
            if (StringUtils.isEmpty(identifyType)) {
                throw new KDBizException("identifyType不能为空");
            }
            String confirm = userMsg.getConfirm();
            if (StringUtils.isEmpty(confirm)) {
                // 正常的对话消息
                executeProcess(userMsg);
            } else {
                String userInput = userMsg.getUserInput();
                // Any other confirm value does nothing here, but the end message is still sent and
                // history is still saved.
                switch (confirm) {
                    case "ok":
                        userConfirm(confirm, identifyType, userInput);
                        break;
                    case "cancel":
                        userCancel(confirm, identifyType, userInput);
                        break;
                    case "stop":
                        userStop(identifyType);
                        shouldSaveHistory = false;
                        break;
                    default:
                }

            }
        } catch (KDBizException e) {
            log.error("processUserMsg error", e);
            SseMsgSender.sendMsg(buildErrorMsg(e.getMessage()));
            return;
        } catch (Exception e) {
            log.error("processUserMsg error", e);
            SseMsgSender.sendMsg(buildErrorMsg(null));
            return;
        } finally {
            // The end message is queued before history is saved, so the client's stream can close
            // without waiting on the cache and database work.
            SseMsgSender.sendEndMsg();
            if (shouldSaveHistory) {
                saveChatHistory(identifyType);
            }
        }
    }

    /**
     * Entry point without an SSE client: it passes an empty session id, and a failure is only
     * logged, with nothing sent back. History is saved in the finally block either way.
     */
    @Override
    public void executeProcess(String userInput, Map<String, String> inputParamMap) {
        log.info("开始执行任务流，用户输入: {}, 任务流参数: {}", userInput, SerializationUtils.toJsonString(inputParamMap));
        String identifyType = null;
        try {
            identifyType = inputParamMap.get("identifyType");
            if (StringUtils.isEmpty(identifyType)) {
                throw new KDBizException("identifyType不能为空");
            }
            GaiProcessHelper.chat("", DEFAULT_PROCESS_NUMBER, userInput, inputParamMap);
        } catch (Exception e) {
            log.error("processUserMsg error", e);
        } finally {
            saveChatHistory(identifyType);
        }
    }

    /**
     * The session id is looked up by identifyType and is null when no history record exists yet;
     * the operate-type parameters go to the process unchanged.
     */
    private void executeProcess(UserMsg userMsg) {
        String chatSessionId = queryChatSessionId(userMsg.getIdentifyType());
        Map<String, String> inputParams = userMsg.getOperateTypeParams();
        GaiProcessHelper.chat(chatSessionId, DEFAULT_PROCESS_NUMBER, userMsg.getUserInput(), inputParams);
    }

    /**
     * userInput must be a JSON array whose first object is the clarification card being confirmed.
     * The localized reply is wrapped in a one-element list before it is saved as the user's turn.
     */
    private void userConfirm(String confirm, String identifyType, String userInput) {
        TextAgentMsg okMsg = new TextAgentMsg();

        okMsg.setContent(ResManager.loadKDString("请按照上述信息继续回答。",
                "WorkflowDialogueWSNewServiceImpl_0", "macc-iba-mservice", new Object[0]));
        String okMsgStr = JSON.toJSONString(Collections.singletonList(okMsg));
        JSONObject userConfirm = JSONArray.parseArray(userInput).getJSONObject(0);
        clearConfirm(userConfirm, confirm, identifyType, okMsgStr);
    }

    private void userCancel(String confirm, String identifyType, String userInput) {
        TextAgentMsg cancelMsg = new TextAgentMsg();

        cancelMsg.setContent(ResManager.loadKDString("取消本次查询",
                "WorkflowDialogueWSNewServiceImpl_1", "macc-iba-mservice", new Object[0]));
        String cancelMsgStr = JSON.toJSONString(Collections.singletonList(cancelMsg));
        JSONObject userCancel = JSONArray.parseArray(userInput).getJSONObject(0);
        clearConfirm(userCancel, confirm, identifyType, cancelMsgStr);
    }

    /**
     * The stop is sent to the running process before StopMsg is queued. Because StopMsg is not a
     * thinking message, a start message goes ahead of it if none was sent yet.
     */
    private void userStop(String identifyType) {
        String chatSessionId = queryChatSessionId(identifyType);
        GaiProcessHelper.stopChat(chatSessionId);
        SseMsgSender.sendMsg(new StopMsg());
    }

    /**
     * Order matters: the user's reply is saved first, then the robot's card in history is updated
     * with the user's selection, and only then does the chat resume with the new parameters.
     */
    private void clearConfirm(JSONObject userConfirm, String confirm, String identifyType, String msg) {
        String type = userConfirm.getString("type");
        List<AgentMsg> msgList = new ArrayList<>(8);
        IndicatorAgentMsg indicatorAgentMsg = (IndicatorAgentMsg) JSONObject.parseObject(userConfirm.toJSONString(), IndicatorAgentMsg.class);
        msgList.add(indicatorAgentMsg);
        // 获取请求中选中的指标，维度等信息
        JSONArray jsonArray = userConfirm.getJSONObject("content").getJSONArray("items");
        // 构建Map用于网关传递参数
        Map<String, String> inputParams = new HashMap<>(8);
        inputParams.put("confirm", confirm);
        String taskCache = userConfirm.getJSONObject("content").getString("cachekey");
        // The cachekey needs at least four ';'-separated parts: "a;S1;b;R9;q" gives session S1
        // (index 1), run R9 (index 3) and user input "q" (last part).
        String[] split = taskCache.split(";");
        String chatSessionId = split[1];
        String msgtype = "";
        // With any other card type, msgtype stays empty and the process receives only the confirm
        // flag.
        if ("indicator".equals(type)) {
            msgtype = MsgTypeEnum.INDEX_CLARIFY.getValue();
            inputParams.put("indexParam", jsonArray.toJSONString());
        } else if ("indicator-query".equals(type)) {
            msgtype = MsgTypeEnum.DIMENSION_CLARIFY.getValue();
            JSONArray json = ParamVectorNewHandler.processIndexParam(userConfirm,chatSessionId,null);
            inputParams.put("paramConfirm", json.toJSONString());
        }
        String thisTimeRunId = split[3];
        String userInput = split[split.length - 1];
        saveUserClearChat(identifyType, msg, confirm, thisTimeRunId);
        ChatHistoryHelper.updateIndicatorRobotHistory(identifyType, msgList, type, msgtype, thisTimeRunId);
        GaiProcessHelper.chat(chatSessionId, DEFAULT_PROCESS_NUMBER, userInput, inputParams);
    }

    /**
     * The reply is not saved when it parses to an empty array or its first item is an indicator
     * card. A reply that fails to parse is logged and saved as is.
     */
    private void saveUserClearChat(String identifyType, String msg, String confirm, String runId) {
        try {
            JSONArray json = JSONObject.parseArray(msg);
            if (CollectionUtils.isEmpty(json)) {
                return;
            }
            JSONObject jsonObject = json.getJSONObject(0);
            String type = jsonObject.getString("type");
            if ("indicator".equals(type) || "indicator-query".equals(type)) {
                return;
            }
        } catch (Exception exception) {
            log.error("用户对话JSON转换异常%s", msg);
        }
        MsgTypeEnum msgType = null;
        // Only a cancel is tagged, with the CANCEL type; a confirmation is saved with a null
        // message type.
        if ("cancel".equals(confirm)) {
            msgType = MsgTypeEnum.CANCEL;
        }
        ChatHistoryDetail chatDetail = new ChatHistoryDetail("user", msg, runId, msgType);
        ChatHistoryHelper.addChatHistoryDetail(identifyType, chatDetail);
    }

    /**
     * The run id is read from IndexRedis under a key derived from identifyType; without a run id
     * nothing is saved.
     */
    private void saveChatHistory(String identifyType) {
        try {
            if (StringUtils.isEmpty(identifyType)) {
                return;
            }
            String runIdCacheKey = "wf_cwzdfx_" + identifyType;
            String runId = IndexRedis.get(runIdCacheKey);
            if (StringUtils.isEmpty(runId)) {
                log.warn("identifyType {} 对应的runId为空", identifyType);
                return;
            }
            // Messages are stored in a fixed order. Thinking T, agent messages [A1, "", A2] and
            // cached answer [X] give [T, A1, A2, X], because empty agent entries are skipped.
            JSONArray msgList = new JSONArray();
            String thinkInfo = ChatCacheHelper.getChainThinkingCache(runId);
            if (StringUtils.isNotEmpty(thinkInfo)) {
                msgList.add(JSONObject.parseObject(thinkInfo));
            }
            // agent消息可能有多个，缓存在一个string数组里
            String[] agentMsgArray = ChatCacheHelper.getSaveAgentMsgCache(runId);
            for (String agentMsg : agentMsgArray) {
                if (StringUtils.isNotEmpty(agentMsg)) {
                    msgList.add(JSONObject.parseObject(agentMsg));
                }
            }
            ChatHistoryDetail chatDetail = ChatCacheHelper.getChatDetailCache(runId);
            if (chatDetail == null) {
                // agent可能没有返回answer消息，此时保存一条空的answer
                chatDetail = new ChatHistoryDetail("robot", "[]", runId, MsgTypeEnum.ANSWER);
            }
            // The cached answer's content must be a JSON array; its elements are appended after
            // the thinking and agent messages, and the merged list replaces the content.
            JSONArray contentArray = JSONArray.parseArray(chatDetail.getContent());
            msgList.addAll(contentArray);
            chatDetail.setContent(JSON.toJSONString(msgList));
            ChatHistoryHelper.addChatHistoryDetail(identifyType, chatDetail);
        } catch (Exception e) {
            log.error("saveChatHistory error", e);
        } finally {
            // The run id is read again here because the try block may have failed before reading
            // it; the run's cache is cleared whether saving worked or not.
            try {
                String runIdCacheKey = "wf_cwzdfx_" + identifyType;
                String runId = IndexRedis.get(runIdCacheKey);
                ChatCacheHelper.removeAll(runId);
            } catch (Exception e) {
                log.error("remove cache error, identifyType is " + identifyType, e);
            }
        }
    }

    /**
     * Returns the session id from the single iba_chathistorywf record whose number equals
     * identifyType, or null when identifyType is empty or no record matches.
     */
    private String queryChatSessionId(String identifyType) {
        if (StringUtils.isEmpty(identifyType)) {
            return null;
        }
        QFilter numberQFilter = new QFilter("number", "=", identifyType);
        DynamicObject chatHistoryDy = QueryServiceHelper.queryOne("iba_chathistorywf", "chatsessionid", new QFilter[]{numberQFilter});
        if (chatHistoryDy != null) {
            return chatHistoryDy.getString("chatsessionid");
        }
        return null;
    }

    /**
     * A null or empty message is replaced by the localized session-timeout text.
     */
    private AgentMsg buildErrorMsg(String message) {
        MarkdownAgentMsg markdownAgentMsg = new MarkdownAgentMsg();
        if (StringUtils.isEmpty(message)) {
            message = ResManager.loadKDString("会话超时，请重新发起提问。",
                    "IntelligentCustomer_1", "macc-iba-business", new Object[0]);
        }
        markdownAgentMsg.setContent(message);
        return markdownAgentMsg;
    }
}
