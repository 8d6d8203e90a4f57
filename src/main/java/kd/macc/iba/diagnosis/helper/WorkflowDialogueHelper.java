/*
 * Reads the current user's workflow chat history from the iba_chathistorywf entity.
 * queryRecentChatHistory lists that user's sessions from the last 30 days, and formatOperateTime
 * turns each stored time into a short relative label. queryChatHistory loads one session by its
 * number and flattens its entry rows into an ordered list of message maps. While doing so it drops
 * internal message types and links each answer to the question of its run. Both queries are
 * limited to the user taken from RequestContext, so one user never sees another's sessions.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.enums.SendTypeEnum;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.MarkdownAgentMsg;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 工作流对话历史查询助手类
 */
public class WorkflowDialogueHelper {

    private static final Log log = LogFactory.getLog(WorkflowDialogueHelper.class);

    /**
     * Only sessions with the QING send type and an operatetime in the last 30 days are returned,
     * newest first. A non-empty name becomes a substring match through like, and an empty one adds
     * no name filter. Each map holds the number, the name and the display label under the key
     * modifytime.
     */
    public static List<Map<String, Object>> queryRecentChatHistory(String name) {
        List<QFilter> filters = new ArrayList<>(4);
        // This is a fixed 30 days back from now, not a calendar month.
        Date oneMonthAgo = DateUtils.addDays(new Date(), -30);
        filters.add(new QFilter("sendtype", "=", SendTypeEnum.QING.getType()));
        filters.add(new QFilter("chatuser", "=", RequestContext.get().getCurrUserId()));
        filters.add(new QFilter("operatetime", ">=", oneMonthAgo));
        if (StringUtils.isNotEmpty(name)) {
            filters.add(new QFilter("name", "like", '%'+ name + '%'));
        }
        DynamicObjectCollection chatHistoryCol = QueryServiceHelper.query("iba_chathistorywf",
                "number,name,operatetime", filters.toArray(new QFilter[0]), "operatetime desc");
        List<Map<String, Object>> chatList = new ArrayList<>(chatHistoryCol.size());
        for (DynamicObject history : chatHistoryCol) {
            Map<String, Object> chatInfoMap = new HashMap<>(1);
            chatInfoMap.put("number", history.getString("number"));
            chatInfoMap.put("name", history.getString("name"));
            // operatetime is read as a string, so its length must match a prefix of the pattern
            // used in formatOperateTime.
            chatInfoMap.put("modifytime", formatOperateTime(history.getString("operatetime")));
            chatList.add(chatInfoMap);
        }
        return chatList;
    }

    /**
     * identifyType is matched against the session number. Empty input, or no such session for the
     * current user, gives an empty list instead of null.
     */
    public static List<Map<String, Object>> queryChatHistory(String identifyType) {
        if (StringUtils.isEmpty(identifyType)) {
            return new ArrayList<>(0);
        }
        QFilter qFilter = new QFilter("number", "=", identifyType);
        qFilter.and(new QFilter("chatuser", "=", RequestContext.get().getCurrUserId()));
        DynamicObject history = BusinessDataServiceHelper.loadSingleFromCache("iba_chathistorywf", qFilter.toArray());
        if (history == null) {
            return new ArrayList<>(0);
        }
        DynamicObjectCollection contentCollection = history.getDynamicObjectCollection("entryentity");

        // The sort is on the string form of chatcreatetime, so it only gives time order while
        // those strings share one fixed-width layout.
        List<DynamicObject> originalContents = contentCollection.stream()
                .sorted(Comparator.comparing(e -> e.getString("chatcreatetime"))) // 根据时间升序
                .collect(Collectors.toList());
        // The LinkedHashMap keeps runs in the order of each run's earliest row and keeps time
        // order inside a run. For example, rows A1(run a), B1(run b), A2(run a) group as a:[A1,
        // A2], b:[B1] and are flattened to A1, A2, B1, so all rows of a run stay together.
        Map<String, List<DynamicObject>> runIdGroup = new LinkedHashMap<>(10);
        for (DynamicObject content : originalContents) {
            String runId = content.getString("runid");
            runIdGroup.computeIfAbsent(runId, k -> new ArrayList<>(4))
                    .add(content);
        }
        List<DynamicObject> contents = new ArrayList<>(originalContents.size());
        for (Map.Entry<String, List<DynamicObject>> entry : runIdGroup.entrySet()) {
            contents.addAll(entry.getValue());
        }

        List<Map<String, Object>> list = new ArrayList<>(contents.size());
        int count = 1;
        for (DynamicObject next : contents) {
            String msgtype = next.getString("msgtype");
            // Clarify results, method parameters and data queries are not returned, and they do
            // not use up a seq number, so seq runs 1..n over shown rows only.
            if (MsgTypeEnum.CLARIFY_RESULT.getValue().equals(msgtype)
                    || MsgTypeEnum.METHOD_PARAM.getValue().equals(msgtype)
                    ||MsgTypeEnum.DATA_QUERY.getValue().equals(msgtype)) {
                continue;
            }
            String parentId = "";
            // An answer's parentId is the primary key of a question or follow-up row in the same
            // run. findAny does not fix which one is used when there are several. With no match,
            // the parentId key is left out entirely.
            if (MsgTypeEnum.ANSWER.getValue().equals(msgtype)) {
                String runId = next.getString("runid");
                Optional<DynamicObject> opt = contents.stream()
                        .filter(p -> p.getString("runid") != null && p.getString("runid").equals(runId)
                                && (MsgTypeEnum.QUESTION.getValue().equals(p.getString("msgtype"))
                                || MsgTypeEnum.FOLLOW_UP.getValue().equals(p.getString("msgtype"))))
                        .findAny();
                if (opt.isPresent()) {
                    parentId = opt.get().getPkValue().toString();
                }
            }
            Map<String, Object> map = new HashMap<>(6);
            map.put("historyid", history.getPkValue().toString());
            map.put("id", next.getPkValue().toString());
            map.put("seq", count++);
            if (StringUtils.isNotEmpty(parentId)) {
                map.put("parentId", parentId);
            }
            String usertype = next.getString("usertype");
            map.put("type",usertype);
            String msg = next.getString("content_tag");
            // When content_tag is empty, msg stays an empty JSON array.
            JSONArray json = new JSONArray(1);
            map.put("msg", json);

            if (StringUtils.isNotEmpty(msg)) {
                // Content that is not a JSON array is logged and wrapped as one markdown message
                // with the raw text. This way callers always receive a list under msg.
                try {
                    json = JSON.parseArray(msg);
                    map.put("msg", json);
                } catch (Exception e) {
                    log.error("解析历史记录失败, msg: " + msg, e);
                    List<AgentMsg> msgList = new ArrayList<>(1);
                    MarkdownAgentMsg msgFormat = new MarkdownAgentMsg();
                    msgFormat.setContent(msg);
                    msgList.add(msgFormat);
                    map.put("msg", msgList);
                }
            }

            map.put("createtime", next.getString("chatcreatetime"));
            map.put("comment", next.getString("comment"));
            list.add(map);
        }
        return list;
    }

    /**
     * Builds the parse pattern by cutting "yyyy-MM-dd HH:mm:ss.SSS" to the input's length: a
     * 19-character input uses "yyyy-MM-dd HH:mm:ss". Input longer than 23 characters, or in
     * another layout, makes substring or parse throw.
     */
    private static String formatOperateTime(String time) {
        if (StringUtils.isEmpty(time)) {
            return time;
        }
        String formatstr = "yyyy-MM-dd HH:mm:ss.SSS".substring(0, time.length());
        LocalDateTime pasreTime = LocalDateTime.parse(time, DateTimeFormatter.ofPattern(formatstr));
        LocalDateTime now = LocalDateTime.now();
        Duration duration = Duration.between(pasreTime, now);
        long days = duration.toDays();
        long hours = duration.toHours();
        long minutes = duration.toMinutes();
        long seconds = duration.getSeconds();
        // At least 24 hours ago shows month and day from the date part, without a leading zero: a
        // month part of 03 becomes 3 and 12 stays 12.
        if (days > 0) {
            int index = time.lastIndexOf(" ");
            String handletime = time.substring(0, index);
            String[] str = handletime.split("-");
            if (str.length < 3) {
                return handletime;
            }
            str[1] = str[1].startsWith("0") ? str[1].replace("0", "") : str[1];
            str[2] = str[2].startsWith("0") ? str[2].replace("0", "") : str[2];
            return String.format(ResManager.loadKDString("%1$s月%2$s日", "WorkflowDialogueHelper_0", "macc-iba-business"), str[1], str[2]);
        }
        // Under a day, whole hours are shown when there are any, otherwise whole minutes.
        if (hours != 0) {
            return String.format(ResManager.loadKDString("%s小时前", "WorkflowDialogueHelper_1", "macc-iba-business"), hours);
        }
        if (minutes != 0) {
            return String.format(ResManager.loadKDString("%s分钟前", "WorkflowDialogueHelper_2", "macc-iba-business"), minutes);
        }
        // What is left is under a minute, and a past time is shown as one minute ago. A future
        // time less than a minute ahead has negative seconds and is returned unchanged.
        if (seconds >= 0) {
            return ResManager.loadKDString("1分钟前", "WorkflowDialogueHelper_3", "macc-iba-business");
        }

        return time;

    }


}
