/*
 * Handles the GPT action that cancels the current query or analysis. It picks the cancellation
 * wording from the type parameter, sends that text to the chat session, and caches it as a robot
 * CANCEL detail of the run.
 */
package kd.macc.iba.diagnosis.indexclear;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.diagnosis.chat.ChatMsgSender;
import kd.macc.iba.diagnosis.chat.model.ChatHistoryDetail;
import kd.macc.iba.diagnosis.enums.ClassificationEnum;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;
import kd.macc.iba.diagnosis.msg.TextAgentMsg;

/**
 * <p>
 *    GPT取消本次查询或分析助手类
 * </p>
 *
 */
public class ClearCancelUtil implements IGPTAction {
    private static final Log log = LogFactory.getLog(ClearCancelUtil.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
        log.info("action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));

        String type = inputParam.get("type");
        String runId = inputParam.get("runId");
        String identifyType = inputParam.get("identifyType");
        String chatSessionId = inputParam.get("chatSessionId");

        String msg = ResManager.loadKDString("您已选择取消本次查询。如果您有其它问题或需要帮助，请随时提问。", "ClearCancelUtil_0", "macc-iba-business");
        // Query-cancel wording is the default, and only the management diagnosis type switches to
        // the analysis wording.
        if (ClassificationEnum.MANAGEMENT_DIAGNOSIS.getValue().equals(type)) {
            msg = ResManager.loadKDString("您已选择取消本次分析。如果您有其它问题或需要帮助，请随时提问。", "ClearCancelUtil_1", "macc-iba-business");
        }

        qingSendIndexCancel(identifyType, msg, runId, chatSessionId);
        Map<String, String> returnMap = new HashMap<>(1);
        return returnMap;
    }

    /**
     * The message is sent first and then cached as a one-element JSON array of the same
     * TextAgentMsg, keyed by runId. So the cached record matches exactly what the session was
     * sent.
     */
    public static void qingSendIndexCancel(String identifyType, String msg, String runId, String chatSessionId) {
        TextAgentMsg textAgentMsg = new TextAgentMsg(msg);
        // 发送给轻业务
        ChatMsgSender.sendMsg(chatSessionId, textAgentMsg);
        String content = JSON.toJSONString(Collections.singletonList(textAgentMsg));
        // 缓存本轮对话明细
        ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot", content, runId, MsgTypeEnum.CANCEL);
        ChatCacheHelper.cacheChatDetail(runId, chatDetail);
    }
}
