/*
 * Pushes chat messages to a session by wrapping them in a chat action and calling the ai/gai
 * GaiMessageService pushMessage business service. AgentMsg objects are serialized as a one-element
 * JSON array, and a list is sent as one push per message. Failures are only logged, never thrown,
 * so callers cannot tell whether delivery succeeded.
 */
package kd.macc.iba.diagnosis.chat;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.iba.diagnosis.msg.AgentMsg;

public class ChatMsgSender {

    private static final Log log = LogFactory.getLog(ChatMsgSender.class);
    /**
     * Set it to true on a thread to skip the pre-send log line; null or false still logs. The
     * value stays on the thread until the caller removes it. It has no effect on the failure logs.
     */
    public static final ThreadLocal<Boolean> notPrintMsgTL = new ThreadLocal<>();

    /**
     * Sends each message in its own push, in list order. An empty list sends nothing.
     */
    public static void sendMsgList(String chatSessionId, List<AgentMsg> agentMsgList) {
        for (AgentMsg agentMsg : agentMsgList) {
            sendMsg(chatSessionId, agentMsg);
        }
    }

    public static void sendMsg(String chatSessionId, AgentMsg agentMsg) {
        // Wraps the single message in a list, so the receiver always gets a JSON array.
        String message = JSON.toJSONString(Collections.singletonList(agentMsg));
        sendMsg(chatSessionId, message);

    }

    public static void sendMsg(String chatSessionId, String message) {
        pushMessage(chatSessionId, message);
    }

    private static void pushMessage(String chatSessionId, String message) {
        // With no session id there is nowhere to push, so the message is dropped without any log.
        if (StringUtils.isEmpty(chatSessionId)) {
            return;
        }

        // 通过 ThreadLocal 控制是否打印推送的消息
        if (notPrintMsgTL.get() == null || !notPrintMsgTL.get()) {
            // 打印调用时服务推送的消息内容
            log.info("自定义操作节点推送消息, chatSessionId: {}, 消息内容: {}", chatSessionId, message);
        }

        // The payload is actionList [ {type chat, data {message}} ] plus time as current
        // milliseconds in string form. The message is already JSON text, so it ends up as an
        // escaped string inside this JSON.
        Map<String, Object> data = new HashMap<>();
        data.put("message", message);
        Map<String, Object> action = new HashMap<>();
        action.put("type", "chat");
        action.put("data", data);
        Map<String, Object> paramObj = new HashMap<>();
        paramObj.put("actionList", Collections.singletonList(action));
        paramObj.put("time", String.valueOf(System.currentTimeMillis()));
        Object[] params = new Object[]{chatSessionId, JSON.toJSONString(paramObj)};
        try {
            // A result of 0 counts as success, and any other code is logged. A null result fails
            // the int unboxing and ends up in the catch below.
            int resultCode = (int) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiMessageService", "pushMessage", params);
            // 调用失败，打印自定义操作节点的消息
            if (resultCode != 0) {
                log.info("自定义操作节点推送消息, chatSessionId: {}, 消息内容: {}, resultCode: {}", chatSessionId, message, resultCode);
            }
        } catch (Exception e) {
            log.error("自定义操作节点推送消息异常, chatSessionId: " + chatSessionId + ", 消息内容: " + message, e);
        }
    }


}
