/*
 * Serves the index subscription front end. dispatch maps a method name to a handler for collect or
 * uncollect, subscription config, list, detail or home card, and every handler acts for the
 * current request user. The list, detail and home views read iba_index_subscription records. Their
 * entryentity rows point to chat-history runs and carry a message type (collect or subscribe) and
 * an unread flag. Opening a subscribed item's detail clears those flags and zeroes the unread
 * count, which the list and home card then show. Stored chat content is returned as a JSON message
 * array, and text that is not JSON is wrapped as one Markdown message.
 */
package kd.macc.iba.indexsubscription.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.MarkdownAgentMsg;
import kd.macc.iba.indexsubscription.IndexSubscriptionHelper;

public class IndexSubscriptionService {
    private static final Log log = LogFactory.getLog(IndexSubscriptionService.class);

    /**
     * 收藏历史记录
     */
    public static final String COLLECT_CHAT_HISTORY = "collectchathistory";
    /**
     * 取消收藏
     */
    public static final String UN_COLLECT_CHAT_HISTORY = "uncollectchathistory";
    /**
     * 获取订阅配置项
     */
    public static final String GET_SUBSCRIPTION_CONFIG = "getsubscriptionconfig";
    /**
     * 取消订阅
     */
    public static final String CANCEL_SUBSCRIPTION_CONFIG = "cancelsubscription";
    /**
     * 保存订阅配置项
     */
    public static final String SAVE_SUBSCRIPTION_CONFIG = "savesubscriptionconfig";
    /**
     * 根据类型，获取其所有列表
     */
    public static final String LIST_ITEMS_BY_TYPE = "listitemsbytype";
    /**
     * 根据类型，获取其详情
     */
    public static final String GET_ITEM_DETAIL_BY_TYPE = "getitemdetailbytype";
    /**
     * 获取首页卡片可用数据
     */
    public static final String GET_HOME_SUBSCRIPTIONS = "gethomesubscriptions";

    /**
     * The case labels repeat the constants above. A missing runId or type becomes an empty string,
     * and userId always comes from the current RequestContext, never from contentMap. An unknown
     * method name throws UnsupportedOperationException.
     */
    public static Object dispatch(String method, Map<String, Object> contentMap) {
        log.info("macc-iba，指标订阅入参：method：{}，contentMap：{}", method, JSON.toJSONString(contentMap));
        String runId = (String) contentMap.getOrDefault("runId", "");
        // 根据类型，获取其列表、获取其详情用的
        String type = (String) contentMap.getOrDefault("type", "");
        Long userId = RequestContext.get().getCurrUserId();
        switch (method) {
            case "collectchathistory":
                return IndexSubscriptionHelper.collectChatHistory(runId);
            case "uncollectchathistory":
                return IndexSubscriptionHelper.unCollectChatHistory(runId, userId);
            case "getsubscriptionconfig":
                return IndexSubscriptionHelper.getSubscriptionConfig(runId, userId);
            case "cancelsubscription":
                return IndexSubscriptionHelper.cancelSubscription(runId, userId);
            case "savesubscriptionconfig":
                // The config is round-tripped through JSON text, so whatever map or object arrives
                // is handed on as a JSONObject.
                JSONObject config = JSONObject.parseObject(JSON.toJSONString(contentMap.get("config")));
                return IndexSubscriptionHelper.saveSubscriptionConfig(runId, config, userId);
            case "listitemsbytype":
                return listItemsByType(type, userId);
            case "getitemdetailbytype":
                // type为subscribe时，id 为iba_index_subscription.number；否则为 runId
                String id = (String) contentMap.getOrDefault("id", "");
                return getItemDetailByType(type, id, userId);
            case "gethomesubscriptions":
                return getHomeSubscriptions(userId);
            default:
                // 不支持的【指标订阅】方法: %s
                throw new UnsupportedOperationException(ResManager.loadKDString("不支持的【指标订阅】方法: %s", "IndexSubscriptionService_0", "macc-iba-business", method));
        }
    }

    /**
     * 根据类型，获取其所有列表
     *
     * @param userId userId
     */
    public static List<Map<String, Object>> listItemsByType(String type, Long userId) {
        String selectProperties = "chatuser, collect, subscribe, subscribequestion_tag, newmessagecount, entryentity.historyrunid, entryentity.content_tag, entryentity.newmessage, entryentity.messagetype, collecttime, latestpushtime, entryentity.savetime";
        // Only type collect narrows the query to collected records. Any other type loads all of
        // the user's records and relies on the date filter below: subscribe keeps records that
        // have a latestpushtime, and every other type keeps records that have a collecttime.
        QFilter qFilter = new QFilter("chatuser", "=", userId);
        if ("collect".equals(type)) {
            qFilter.and("collect", "=", Boolean.TRUE);
        }
        DynamicObject[] subscriptions = BusinessDataServiceHelper.load("iba_index_subscription", selectProperties, qFilter.toArray());
        // Example for subscribe with push times 10:00, none and 12:00: the record without a time
        // is dropped and the rest are ordered 12:00, then 10:00.
        List<DynamicObject> sortedList = Arrays.stream(subscriptions)
                // 过滤掉排序时间为空的数据
                .filter(dy -> {
                    Date date = "subscribe".equals(type) ? dy.getDate("latestpushtime") : dy.getDate("collecttime");
                    return date != null;
                })
                // 根据显示类型，进行排序 type==subscribe，根据最新推送时间降序；其他，根据收藏时间降序
                .sorted(Comparator.comparing(dy -> "subscribe".equals(type) ? dy.getDate("latestpushtime") : dy.getDate("collecttime"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        List<Map<String, Object>> res = new ArrayList<>(subscriptions.length);
        for (DynamicObject subscribe : sortedList) {
            Map<String, Object> item = new HashMap<>(8);
            item.put("number", subscribe.getString("number"));
            item.put("question", subscribe.getString("subscribequestion_tag"));
            item.put("subscribe", subscribe.getBoolean("subscribe"));
            item.put("newMessageCount", subscribe.getInt("newmessagecount"));
            // Takes the newest row of this type. Because nulls sort first, a row without a
            // savetime wins only when no dated row exists. For savetimes none, 09:00 and 11:00,
            // the 11:00 row supplies content and id.
            subscribe.getDynamicObjectCollection("entryentity").stream()
                    .filter(dy -> type.equals(dy.getString("messagetype")))
                    .max(Comparator.comparing(dy -> dy.getDate("savetime"), Comparator.nullsFirst(Comparator.naturalOrder())))
                    .ifPresent(dy -> {
                        item.put("content", dy.getString("content_tag"));
                        item.put("id", dy.getString("historyrunid"));
                    });
            // For subscribe, id is replaced with the record number, because getItemDetailByType
            // looks subscriptions up by number for that type. For other types, id stays the newest
            // row's run id, or is absent when no row matches.
            if ("subscribe".equals(type)) {
                item.put("id", subscribe.getString("number"));
            }
            res.add(item);
        }
        return res;
    }

    /**
     * 根据类型，获取其详情
     *
     * @param type     type
     * @param searchId type：subscribe 时，对应 number；type：collect 时，对应 runId
     * @param userId   用户ID
     * @return 消息
     */
    public static Map<String, Object> getItemDetailByType(String type, String searchId, Long userId) {
        // Type subscribe searches by number and any other type by run id. The owner check then
        // rejects records that belong to another user.
        DynamicObject subscription = "subscribe".equals(type) ? IndexSubscriptionHelper.findExistingSubscriptionByNumber(searchId) : IndexSubscriptionHelper.findExistingSubscriptionByRunId(searchId);
        if (!userId.equals(subscription.getLong("chatuser.id"))) {
            // 【指标订阅】用户ID不匹配。
            throw new KDBizException(ResManager.loadKDString("【指标订阅】用户ID不匹配。", "IndexSubscriptionService_1", "macc-iba-business"));
        }
        List<Map<String, Object>> readMessages = new ArrayList<>(8);
        List<Map<String, Object>> unreadMessages = new ArrayList<>(8);
        // 按历史记录保存时间，从小到大
        List<Pair<String, Boolean>> runIdWithReadStatus = subscription.getDynamicObjectCollection("entryentity").stream()
                // 根据显示类型，获取对应数据
                .filter(dy -> type.equals(dy.getString("messagetype")))
                .sorted(Comparator.comparing(dy -> dy.getDate("savetime"), Comparator.nullsFirst(Comparator.naturalOrder())))
                .map(dy -> {
                    // 订阅类型才需要处理已读消息，更新未读红点显示
                    boolean isUnread = Boolean.TRUE.equals(dy.get("newmessage"));
                    // isUnread is captured before the flag is cleared, so this response still
                    // sorts rows by their old state. Only subscribe rows are cleared; viewing
                    // collect items never changes read state.
                    if ("subscribe".equals(type)) {
                        dy.set("newmessage", Boolean.FALSE);
                    }
                    return new Pair<>(dy.getString("historyrunid"), isUnread);
                }).collect(Collectors.toList());
        // The whole record is saved once. The count goes to 0 however many rows were unread.
        if ("subscribe".equals(type)) {
            // 重置未读消息数
            subscription.set("newmessagecount", 0);
            SaveServiceHelper.save(new DynamicObject[]{subscription});
        }
        // seq runs across both lists in history order, and each run uses two numbers. For example,
        // run A (read) and run B (unread) give A's question 1 and answer 2 in readMessages, and
        // B's question 3 and answer 4 in unreadMessages.
        int seq = 1;
        for (Pair<String, Boolean> pair : runIdWithReadStatus) {
            String runId = pair.getKey();
            boolean isUnread = pair.getValue();
            DynamicObject chatHistory = IndexSubscriptionHelper.findExistingHistoryByRunId(runId);
            DynamicObject question = null, answer = null;
            // Only entries of this run count. A later question or follow-up entry replaces an
            // earlier one until an answer has also been found; scanning then stops.
            for (DynamicObject entry : chatHistory.getDynamicObjectCollection("entryentity")) {
                if (!runId.equals(entry.getString("runid"))) {
                    continue;
                }
                String msgType = entry.getString("msgtype");
                if (MsgTypeEnum.QUESTION.getValue().equals(msgType) || MsgTypeEnum.FOLLOW_UP.getValue().equals(msgType)) {
                    question = entry;
                } else if (MsgTypeEnum.ANSWER.getValue().equals(msgType)) {
                    answer = entry;
                }
                if (question != null && answer != null) {
                    break;
                }
            }
            // A run without both a question and an answer is left out entirely and uses no seq
            // numbers.
            if (question == null || answer == null) {
                continue;
            }
            List<Map<String, Object>> targetList = isUnread ? unreadMessages : readMessages;
            targetList.add(buildMessageMap(question, seq++));
            Map<String, Object> answerMap = buildMessageMap(answer, seq++);
            // parentId links the answer to its question's primary key.
            answerMap.put("parentId", question.getPkValue().toString());
            targetList.add(answerMap);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("readMessages", readMessages);
        result.put("unreadMessages", unreadMessages);
        return result;
    }

    /**
     * id is the history entry's primary key, and msg is decoded by parseMessageContent according
     * to the entry's msgtype.
     */
    private static Map<String, Object> buildMessageMap(DynamicObject content, int seq) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("id", content.getPkValue().toString());
        map.put("runId", content.getString("runid"));
        map.put("seq", seq);
        map.put("type", content.getString("usertype"));
        map.put("createTime", content.getString("chatcreatetime"));
        map.put("comment", content.getString("comment"));
        map.put("msg", parseMessageContent(content.getString("content_tag"), content.getString("msgtype")));
        return map;
    }

    /**
     * 获取首页卡片可用数据
     *
     * @param userId userId
     */
    public static Map<String, Object> getHomeSubscriptions(Long userId) {
        String selectProperties = "number, subscribequestion_tag, newmessagecount, latestpushtime, collecttime, subscribe, entryentity.historyrunid, entryentity.messagetype";
        // 仅查询已收藏的数据
        QFilter qFilter = new QFilter("chatuser", "=", userId).and("collect", "=", Boolean.TRUE);
        DynamicObject[] subscriptions = BusinessDataServiceHelper.load("iba_index_subscription", selectProperties, qFilter.toArray());
        if (subscriptions == null || subscriptions.length == 0) {
            return null;
        }
        List<DynamicObject> subscriptionsList = Arrays.asList(subscriptions);
        Map<String, Object> res = new HashMap<>(4);
        // 根据消息类型，进行展示数据

        // 1. 已订阅，且有未读消息的显示
        List<DynamicObject> messageSubscriptions = subscriptionsList.stream()
                .filter(dy -> dy.getBoolean("subscribe") && dy.getInt("newmessagecount") > 0)
                .sorted(Comparator.comparing(dy -> dy.getDate("latestpushtime"), Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList());

        // 2. 若无未读消息，则取所有收藏数据，按收藏时间降序排序
        boolean hasNewMessage = !messageSubscriptions.isEmpty();
        List<DynamicObject> displayList;
        if (hasNewMessage) {
            displayList = messageSubscriptions;
        } else {
            // 排序兼容收藏时间为空的数据
            displayList = subscriptionsList.stream().sorted(Comparator.comparing(dy -> (Timestamp) dy.get("collecttime"), Comparator.nullsLast(Comparator.reverseOrder())))
                    .collect(Collectors.toList());
        }
        if (displayList.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> data = new ArrayList<>(displayList.size());
        long totalCount = 0L;
        // At most five cards are built, and totalCount adds newmessagecount only for those cards.
        // For example, seven unread subscriptions with one message each give five cards and a
        // totalCount of 5.
        for (DynamicObject subscribe : displayList.subList(0, Math.min(5, displayList.size()))) {
            Map<String, Object> item = new HashMap<>(8);
            // The id fits getItemDetailByType's lookup: the record number for subscribe cards, and
            // otherwise the run id of the first collect row, or an empty string when there is
            // none.
            String id = hasNewMessage ? subscribe.getString("number") : subscribe.getDynamicObjectCollection("entryentity").stream().filter(dy -> "collect".equals(dy.getString("messagetype"))).findFirst().map(dy -> dy.getString("historyrunid")).orElse("");
            item.put("id", id);
            item.put("question", subscribe.getString("subscribequestion_tag"));
            data.add(item);
            totalCount += subscribe.getInt("newmessagecount");
        }
        res.put("data", data);
        res.put("totalCount", totalCount);
        // type tells the caller which kind of id the cards carry, so it can pass the matching type
        // to the detail request.
        res.put("type", hasNewMessage ? "subscribe" : "collect");
        return res;
    }

    /**
     * 反序列化消息内容，解析失败时按 Markdown 文本返回
     *
     * @param msg     消息数据
     * @param msgType 消息类型，区分问答和追问
     * @return 反序列化后的结果
     */
    private static Object parseMessageContent(String msg, String msgType) {
        // Missing or empty content becomes an empty JSON array, not an error.
        if (StringUtils.isEmpty(msg)) {
            return new JSONArray();
        }
        try {
            JSONArray array = JSON.parseArray(msg);
            // Follow-up entries keep their text under changeInput. It is moved to content with
            // type text, so {"changeInput":"why?"} becomes {"content":"why?","type":"text"}.
            if (MsgTypeEnum.FOLLOW_UP.getValue().equals(msgType)) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject j = array.getJSONObject(i);
                    j.put("content", j.getString("changeInput"));
                    j.put("type", "text");
                    j.remove("changeInput");
                }
            }
            return array;
        } catch (Exception e) {
            List<AgentMsg> fallbackList = new ArrayList<>();
            MarkdownAgentMsg markdown = new MarkdownAgentMsg();
            markdown.setContent(msg);
            fallbackList.add(markdown);
            return fallbackList;
        }
    }

}
