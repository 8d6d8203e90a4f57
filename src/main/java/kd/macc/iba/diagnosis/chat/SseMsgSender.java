/*
 * Sends messages to the current request's client through a queue held per thread. init must run on
 * the thread first, because sendMsg(AgentMsg) reads the started flag that init sets. A start
 * message goes out lazily before the first message that is not chain-thinking, so thinking can
 * stream ahead of it. clean finishes the queue and clears both thread-locals.
 */
package kd.macc.iba.diagnosis.chat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.ai.httpsse.core.BlockingIterator;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.diagnosis.constant.AgentMsgType;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.ChainThinkingAgentMsg;
import kd.macc.iba.diagnosis.msg.EndMsg;
import kd.macc.iba.diagnosis.msg.StartMsg;

public class SseMsgSender {

    private static final Log log = LogFactory.getLog(SseMsgSender.class);

    /**
     * Each thread has its own queue, so messages queued from another thread never reach this
     * request's client.
     */
    private static final ThreadLocal<BlockingIterator<String>> msgQueueTL = new ThreadLocal<>();

    private static final ThreadLocal<Boolean> sendStartedTL = new ThreadLocal<>();

    public static void init(BlockingIterator<String> queue) {
        msgQueueTL.set(queue);
        sendStartedTL.set(false);
    }

    public static void clean() {
        BlockingIterator<String> queue = msgQueueTL.get();
        if (queue != null) {
            queue.finish();
            msgQueueTL.remove();
        }
        sendStartedTL.remove();
    }

    public static void sendMsg(AgentMsg agentMsg) {
        if (!sendStartedTL.get() && !(agentMsg instanceof ChainThinkingAgentMsg)) {
            sendStartedTL.set(true);
            sendStartMsg();
        }
        String message = SerializationUtils.toJsonString(Collections.singletonList(agentMsg));
        sendMsg(message);
    }

    /**
     * message is JSON that has already been serialized. If it is an array whose first item is
     * chain-thinking, no start message is sent; if parsing fails, it counts as not thinking and a
     * start message is sent. A failure while deciding never stops the message itself from being
     * queued.
     */
    public static void sendTaskFlowMsg(String message) {
        try {
            boolean shouldSendStart = true;
            if (sendStartedTL.get()) {
                shouldSendStart = false;
            } else {
                try {
                    if (StringUtils.isNotEmpty(message) && message.startsWith("[")) {
                        JSONArray jsonArray = JSONArray.parseArray(message);
                        JSONObject firstJsonObject = jsonArray.getJSONObject(0);
                        String type = firstJsonObject.getString("type");
                        if (AgentMsgType.chain_thinking.getCode().equals(type)) {
                            shouldSendStart = false;
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            if (shouldSendStart) {
                sendStartedTL.set(true);
                sendStartMsg();
            }
        } catch (Exception e) {
            // ignore
        }
        sendMsg(message);
    }

    private static void sendStartMsg() {
        String message = SerializationUtils.toJsonString(Collections.singletonList(new StartMsg()));
        sendMsg(message);
    }

    public static void sendEndMsg() {
        String message = SerializationUtils.toJsonString(Collections.singletonList(new EndMsg()));
        sendMsg(message);
    }

    /**
     * Without init, or after clean, there is no queue and the message is dropped silently.
     */
    private static void sendMsg(String message) {
        BlockingIterator<String> queue = msgQueueTL.get();
        if (queue == null) {
            return;
        }
        queue.put(message);
    }
}
