/*
 * Turns ChainThinkInfo objects into ChainThinkingAgentMsg messages and pushes them to a chat
 * session through ChatMsgSender. A finished step is also merged into a per-run cache through
 * ChatCacheHelper. The cached message for a run therefore grows with the chains of every finished
 * non-THINKING step, oldest first.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfo;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfoDetail;
import kd.macc.iba.diagnosis.chat.ChatMsgSender;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.msg.ChainThinkingAgentMsg;

/**
 * 思维链思考帮助类
 */
public class ChainThinkingHelper {

    /**
     * 发送思考消息
     *
     * @param chatSessionId 会话ID
     * @param categoryType  思考分类
     */
    public static void sendChainThinkingMsg(String chatSessionId, ThinkCategoryType categoryType) {
        ChainThinkInfo thinkInfo = new ChainThinkInfo(categoryType);
        // Only the STATISTIC_DIMENSION category starts with two in-progress detail lines whose
        // second values are empty; other categories are sent with no details.
        if (ThinkCategoryType.STATISTIC_DIMENSION == categoryType) {
            thinkInfo.addDetail(new ChainThinkInfoDetail("统计维度提取中...", ""));
            thinkInfo.addDetail(new ChainThinkInfoDetail("分析方法提取中...", ""));
        }
        ChainThinkingAgentMsg thinkingAgentMsg = thinkInfo.buildAgentMsg();
        ChatMsgSender.sendMsg(chatSessionId, thinkingAgentMsg);
    }

    /**
     * 发送思考消息
     *
     * @param chatSessionId 会话ID
     * @param thinkInfo     思考信息
     */
    public static void sendChainThinkingMsg(String chatSessionId, ChainThinkInfo thinkInfo) {
        ChainThinkingAgentMsg thinkingAgentMsg = thinkInfo.buildAgentMsg();
        ChatMsgSender.sendMsg(chatSessionId, thinkingAgentMsg);
    }

    /**
     * 发送思考结束消息
     *
     * @param chatSessionId 会话ID
     * @param runId         运行ID
     * @param chainThinkInfo 思考信息
     */
    public static ChainThinkingAgentMsg sendChainThinkingFinishedMsg(String chatSessionId, String runId,
                                                                ChainThinkInfo chainThinkInfo) {
        // The finished flag must be set before buildAgentMsg so that both the sent and the cached
        // message carry it.
        chainThinkInfo.setCategoryFinished(true);
        ChainThinkingAgentMsg thinkingAgentMsg = chainThinkInfo.buildAgentMsg();
        ChatMsgSender.sendMsg(chatSessionId, thinkingAgentMsg);
        // THINKING steps are sent but never cached. The message is sent before caching, and
        // caching puts earlier chains in front of it, so the returned object can hold more chains
        // than were sent.
        if (ThinkCategoryType.THINKING != chainThinkInfo.getCategoryType()) {
            cacheChainThinkingAgentMsg(runId, thinkingAgentMsg);
        }
        return thinkingAgentMsg;
    }

    /**
     * 缓存思维链思考消息
     *
     * @param runId      运行ID
     * @param thinkAgentMsg 思维链思考消息
     */
    public static void cacheChainThinkingAgentMsg(String runId, ChainThinkingAgentMsg thinkAgentMsg) {
        // A null message is ignored. With an empty runId the cache read finds nothing and the
        // write is skipped inside ChatCacheHelper.
        if (thinkAgentMsg != null) {
            String thinkInfoCache = ChatCacheHelper.getChainThinkingCache(runId);
            if (StringUtils.isNotEmpty(thinkInfoCache)) {
                ChainThinkingAgentMsg thinkAgentMsgCache = JSONObject.parseObject(thinkInfoCache, ChainThinkingAgentMsg.class);
                // 将之前的思维链内容置于头部
                JSONArray chainsCache = thinkAgentMsgCache.getContent().getJSONArray("chains");
                // Example: cached chains [a, b] and new chains [c] become [a, b, c], which is then
                // written back as the whole cache value.
                thinkAgentMsg.getContent().getJSONArray("chains").addAll(0, chainsCache);
            }
            thinkInfoCache = JSON.toJSONString(thinkAgentMsg);
            ChatCacheHelper.cacheChainThinking(runId, thinkInfoCache);
        }
    }

}
