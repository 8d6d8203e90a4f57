/*
 * Stores per-run chat state in shared caches, keyed by a fixed prefix plus the runId. Single
 * values, the chain-thinking JSON and the answer detail, go to IndexRedis and are replaced on each
 * write. The send and save message lists go to DistributedCache and grow by one JSON string per
 * call. Every method treats an empty runId as no entry: writes do nothing, and reads return null
 * or an empty array.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.macc.iba.diagnosis.cache.DistributedCache;
import kd.macc.iba.diagnosis.cache.IndexRedis;
import kd.macc.iba.diagnosis.chat.model.ChatHistoryDetail;
import kd.macc.iba.diagnosis.msg.AgentMsg;

/**
 * 对话缓存帮助类
 *
 */
public class ChatCacheHelper {

    /**
     * 缓存思维链
     *
     * @param runId    运行ID
     * @param msg      消息
     */
    public static void cacheChainThinking(String runId, String msg) {
        // Without this check, every run with an empty id would share one key; all other methods
        // guard the same way.
        if (StringUtils.isEmpty(runId)) {
            return;
        }
        String cacheKey = "chain_thinking_" + runId;
        // Overwrites any earlier value for the run. ChainThinkingHelper reads the value first and
        // merges it, so callers that write here directly replace the accumulated chains.
        IndexRedis.set(cacheKey, msg, 1800);
    }

    /**
     * 获取思维链缓存
     *
     * @param runId 运行ID
     * @return 返回缓存内容
     */
    public static String getChainThinkingCache(String runId) {
        if (StringUtils.isEmpty(runId)) {
            return null;
        }
        String cacheKey = "chain_thinking_" + runId;
        return IndexRedis.get(cacheKey);
    }

    /**
     * 缓存反馈给前端的消息内容
     *
     * @param runId  运行ID
     * @param detail 聊天记录详情
     */
    public static void cacheChatDetail(String runId, ChatHistoryDetail detail) {
        if (StringUtils.isEmpty(runId)) {
            return;
        }
        String cacheKey = "chat_answer_" + runId;
        IndexRedis.set(cacheKey, JSON.toJSONString(detail), 1800);
    }

    /**
     * 获取回答详情缓存
     *
     * @param runId 运行ID
     * @return 返回回答详情缓存
     */
    public static ChatHistoryDetail getChatDetailCache(String runId) {
        if (StringUtils.isEmpty(runId)) {
            return null;
        }
        String cacheKey = "chat_answer_" + runId;
        String chatDetail = IndexRedis.get(cacheKey);
        // An absent or empty entry yields null rather than an empty detail, so callers must check
        // for null.
        if (StringUtils.isNotEmpty(chatDetail)) {
            return JSON.parseObject(chatDetail, ChatHistoryDetail.class);
        }
        return null;
    }

    /**
     * 缓存发送给前端的消息列表
     *
     * @param runId    运行ID
     * @param agentMsg 消息
     */
    public static void cacheSendAgentMsg(String runId, AgentMsg agentMsg) {
        if (StringUtils.isEmpty(runId)) {
            return;
        }
        String cacheKey = "send_agent_msg_" + runId;
        // Each call adds one serialized message to the run's list instead of replacing the list.
        DistributedCache.getCache().addList(cacheKey, new String[]{JSON.toJSONString(agentMsg)},
            1800);
    }

    /**
     * 获取发送给前端的消息列表
     *
     * @param runId 运行ID
     * @return 返回发送给前端的消息列表
     */
    public static String[] getSendAgentMsgCache(String runId) {
        if (StringUtils.isEmpty(runId)) {
            return new String[0];
        }
        String cacheKey = "send_agent_msg_" + runId;
        String[] msgArray = DistributedCache.getCache().getList(cacheKey);
        // A missing list becomes an empty array, so callers can loop without a null check.
        if (msgArray == null) {
            msgArray = new String[0];
        }
        return msgArray;
    }

    /**
     * 缓存保存数据库的消息列表
     *
     * @param runId    运行ID
     * @param agentMsg 消息
     */
    public static void cacheSaveAgentMsg(String runId, AgentMsg agentMsg) {
        if (StringUtils.isEmpty(runId)) {
            return;
        }
        String cacheKey = "save_agent_msg_" + runId;
        DistributedCache.getCache().addList(cacheKey, new String[]{JSON.toJSONString(agentMsg)},
            1800);
    }

    /**
     * 获取保存数据库的消息列表
     *
     * @param runId 运行ID
     * @return 返回保存数据库的消息列表
     */
    public static String[] getSaveAgentMsgCache(String runId) {
        if (StringUtils.isEmpty(runId)) {
            return new String[0];
        }
        String cacheKey = "save_agent_msg_" + runId;
        String[] msgArray = DistributedCache.getCache().getList(cacheKey);
        if (msgArray == null) {
            msgArray = new String[0];
        }
        return msgArray;
    }

    /**
     * 删除思维链及回答详情缓存
     *
     * @param runId 运行ID
     */
    public static void removeAll(String runId) {
        if (StringUtils.isEmpty(runId)) {
            return;
        }
        // Only the two IndexRedis entries are removed; the send and save lists for this runId stay
        // in the distributed cache.
        String cacheKey = "chain_thinking_" + runId;
        IndexRedis.remove(cacheKey);
        cacheKey = "chat_answer_" + runId;
        IndexRedis.remove(cacheKey);
    }

}
