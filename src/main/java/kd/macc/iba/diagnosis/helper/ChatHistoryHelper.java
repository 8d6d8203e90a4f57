/*
 * Reads and writes chat history records of entity iba_chathistorywf. Each session has one header,
 * found by matching its number field to the identifyType, and one entryentity row per message.
 * Message rows are appended through addChatDetail, which also refreshes operatetime, and each
 * public method ends with a single save of the whole header. saveChatHistory is the only path that
 * creates a missing header; the append, update and rename methods stop when it is absent.
 * updateIndicatorRobotHistory rewrites typed items inside the newest matching robot row, and
 * saveParamHistory stores dimension parameters as a user row.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.chat.model.ChatHistory;
import kd.macc.iba.diagnosis.chat.model.ChatHistoryDetail;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.enums.SendTypeEnum;
import kd.macc.iba.diagnosis.msg.AgentMsg;

/**
 * 会话历史帮助类
 *
 */
public class ChatHistoryHelper {

    private static final Log log = LogFactory.getLog(ChatHistoryHelper.class);

    /**
     * 根据identifyType查询iba_chathistorywf
     */
    public static DynamicObject loadDyByIdentifyType(String identifyType) {
        // Returns null when no record has this number; every caller checks for that before use.
        QFilter filter = new QFilter("number", "=", identifyType);
        return BusinessDataServiceHelper.loadSingle("iba_chathistorywf", filter.toArray());
    }

    /**
     * 保存历史消息
     */
    public static void saveChatHistory(ChatHistory chatHistory) {
        DynamicObject chatHistoryDy = loadDyByIdentifyType(chatHistory.getIdentifyType());
        if (Objects.isNull(chatHistoryDy)) {
            // A new header is built only in memory and becomes persistent with the save below,
            // together with all detail rows.
            chatHistoryDy = newChatHistory(chatHistory);
        }

        for (ChatHistoryDetail detail : chatHistory.getChatHistoryDetails()) {
            addChatDetail(chatHistoryDy, detail);
        }
        // One save covers the header and all appended rows, so a new header is saved even when
        // there are no details.
        SaveServiceHelper.save(new DynamicObject[]{chatHistoryDy});
    }

    /**
     * 增加会话记录 将message信息追加到历史对话中
     */
    public static void addChatHistoryDetail(String identifyType, ChatHistoryDetail detail) {
        DynamicObject chatHistoryDy = loadDyByIdentifyType(identifyType);
        // Unlike saveChatHistory, this does not create a missing header, so the detail is dropped
        // without any signal to the caller.
        if (Objects.isNull(chatHistoryDy)) {
            return;
        }
        addChatDetail(chatHistoryDy, detail);
        SaveServiceHelper.save(new DynamicObject[]{chatHistoryDy});
    }

    /**
     * 增加会话记录 将message信息追加到历史对话中
     */
    public static void addChatHistoryDetail(String identifyType, List<ChatHistoryDetail> detailList) {
        DynamicObject chatHistoryDy = loadDyByIdentifyType(identifyType);
        if (Objects.isNull(chatHistoryDy)) {
            return;
        }
        for (ChatHistoryDetail detail : detailList) {
            addChatDetail(chatHistoryDy, detail);
        }
        SaveServiceHelper.save(new DynamicObject[]{chatHistoryDy});
    }

    /**
     * 更新机器人历史记录,替换最新一条含该type消息中的同type内容,没有则新增一条
     */
    public static boolean updateIndicatorRobotHistory(String identifyType, List<AgentMsg> chatMsg, String type, String msgtype, String thisTimeRunId) {
        // Returns false when the header is missing, and true after a save.
        DynamicObject history = BusinessDataServiceHelper.loadSingle(
                "iba_chathistorywf",
                new QFilter[]{new QFilter("number", "=", identifyType)});
        if (history == null) {
            return false;
        }
        history.set("operatetime", new Date());
        DynamicObjectCollection chatRow = history.getDynamicObjectCollection("entryentity");
        // 获取机器人时间最新返回的
        List<DynamicObject> objects = chatRow
                .stream()
                .filter(v -> v.getString("usertype").equals("robot"))
                .sorted((o1, o2) -> o2.getDate("chatcreatetime").compareTo(o1.getDate("chatcreatetime")))
                .collect(Collectors.toList());
        DynamicObject chat = null;
        for (DynamicObject dynamicObject : objects) {
            // A row whose content_tag cannot be parsed or cast is logged and skipped.
            try {
                JSONArray jsonArray = JSONObject.parseArray(dynamicObject.getString("content_tag"));
                boolean flag = false;
                for (Object obj : jsonArray) {
                    JSONObject jsonObject = (JSONObject) obj;
                    String confirmType = jsonObject.getString("type");
                    if (type.equals(confirmType)) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    continue;
                }
                chat = dynamicObject;
            } catch (Exception e) {
                log.error("wf_cwzdfx updateIndicatorRobotHistory content_tag not parsed", e);
                continue;
            }
            // Reached only after a match, so the search stops at the first matching row.
            break;
        }
        if (!Objects.isNull(chat)) {
            JSONArray newArray = new JSONArray();
            JSONArray jsonArray = JSONObject.parseArray(chat.getString("content_tag"));
            for (Object obj : jsonArray) {
                JSONObject jsonObject = (JSONObject) obj;
                String confirmType = jsonObject.getString("type");
                // Drops every item of the given type and appends the new messages at the end.
                // Example: content [{type:A},{type:B}] with type B and chatMsg [m] becomes
                // [{type:A}, m].
                if (!type.equals(confirmType)) {
                    newArray.add(jsonObject);
                }
            }
            newArray.addAll(chatMsg);
            chat.set("content_tag", JSON.toJSONString(newArray));
            SaveServiceHelper.save(new DynamicObject[]{history});
        } else {
            // No robot row holds the type, so a new robot row is added with only the new messages,
            // the given runId and msgtype.
            chat = chatRow.addNew();
            chat.set("usertype", "robot");
            chat.set("chatcreatetime", new Date());
            chat.set("content_tag", JSON.toJSONString(chatMsg));
            chat.set("comment", "0");
            chat.set("runid", thisTimeRunId);
            chat.set("msgtype", msgtype);
            SaveServiceHelper.save(new DynamicObject[]{history});
        }
        return true;
    }

    /**
     * 修改会话名称
     */
    public static boolean modifyHistory(String identifyType, String name) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle(
                "iba_chathistorywf",
                new QFilter[]{new QFilter("number", "=", identifyType)});
        if (history == null) {
            return false;
        }
        history.set("name", name);
        // Success means the save call returned a non-null result.
        return SaveServiceHelper.save(new DynamicObject[]{history}) != null;
    }

    /**
     * 删除会话记录
     */
    public static boolean deleteHistory(String identifyType) {
        if (StringUtils.isEmpty(identifyType)) {
            return false;
        } else {
            // True only when at least one record with this number was deleted.
            int delete = DeleteServiceHelper.delete("iba_chathistorywf", new QFilter[]{new QFilter("number", "=", identifyType)});
            return delete != 0;
        }
    }


    /**
     * 参数生产结果保存到历史记录(多维度)
     */
    public static void saveParamHistory(String paramStr) {
        log.info("wf_cwzdfx saveParamHistory paramStr {}", paramStr);
        // paramStr must be a JSON object with identifyType, runId and a dimensionParams string
        // holding a JSON array. A missing header or an empty dimensionParams logs and returns
        // without saving.
        JSONObject params = JSON.parseObject(paramStr);
        String identifyType = params.getString("identifyType");
        String runId = params.getString("runId");
        DynamicObject history = ChatHistoryHelper.loadDyByIdentifyType(identifyType);
        if (Objects.isNull(history)) {
            log.info("wf_cwzdfx saveParamHistory history is empty");
            return;
        }
        String dimensionParamsStr = params.getString("dimensionParams");
        if (StringUtils.isEmpty(dimensionParamsStr)) {
            log.info("wf_cwzdfx saveParamHistory dimensionParamsStr is empty");
            return;
        }
        JSONArray resultArr = new JSONArray();
        JSONArray dimensionParams = JSON.parseArray(dimensionParamsStr);
        for (int i = 0; i < dimensionParams.size(); i++) {
            // Each element is reshaped from its index id and name plus its list; for example,
            // {index:{id:1,name:X},list:[...]} becomes {id:1,title:X,list:[...]}.
            JSONObject jsonObject = dimensionParams.getJSONObject(i);
            JSONObject index = jsonObject.getJSONObject("index");
            String id = index.getString("id");
            String name = index.getString("name");
            JSONObject jsonObjectRes = new JSONObject();
            jsonObjectRes.put("id", id);
            jsonObjectRes.put("title", name);
            jsonObjectRes.put("list", jsonObject.getJSONArray("list"));
            resultArr.add(jsonObjectRes);
        }
        Date date = new Date();
        // 操作时间与对话创建时间一致
        history.set("operatetime", date);
        DynamicObjectCollection chatRow = history.getDynamicObjectCollection("entryentity");
        DynamicObject chat = chatRow.addNew();
        // Saved as a user row with the CLARIFY_RESULT message type, unlike the robot rows written
        // by updateIndicatorRobotHistory.
        chat.set("usertype", "user");
        chat.set("chatcreatetime", date);
        chat.set("content_tag", resultArr.toJSONString());
        chat.set("comment", "0");
        chat.set("runid", runId);
        chat.set("msgtype", MsgTypeEnum.CLARIFY_RESULT.getValue());
        SaveServiceHelper.save(new DynamicObject[]{history});
    }

    /**
     * 将历史记录详情添加到iba_chathistorywf
     */
    private static void addChatDetail(DynamicObject chatHistoryDy, ChatHistoryDetail detail) {
        // A null header is ignored, though the public callers already return or create a header
        // before reaching here.
        if (Objects.isNull(chatHistoryDy)) {
            return;
        }
        // One timestamp is used for both the header's operatetime and the row's chatcreatetime, so
        // the two match exactly.
        Date now = new Date();
        chatHistoryDy.set("operatetime", now);
        DynamicObjectCollection chatRow = chatHistoryDy.getDynamicObjectCollection("entryentity");
        DynamicObject chat = chatRow.addNew();
        chat.set("usertype", detail.getUserType());
        chat.set("chatcreatetime", now);
        chat.set("content_tag", detail.getContent());
        // msgtype is left unset when the detail has none; comment always starts at 0.
        if (detail.getMsgType() != null) {
            chat.set("msgtype", detail.getMsgType().getValue());
        }
        chat.set("comment", "0");
        chat.set("runid", detail.getRunId());
    }

    /**
     * 创建历史记录
     */
    private static DynamicObject newChatHistory(ChatHistory chatHistory) {
        String identifyType = chatHistory.getIdentifyType();
        String chatSessionId = chatHistory.getChatSessionId();
        String input = chatHistory.getInput();
        // The session name is the first 25 characters of the input; for example, a 30-character
        // question is cut to its first 25.
        String name = input.length() <= 25 ? input : input.substring(0, 25);

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("iba_chathistorywf");
        // New headers are always created enabled, with status A and the QING send type, and owned
        // by the current request user.
        dynamicObject.set("sendtype", SendTypeEnum.QING.getType());
        dynamicObject.set("number", identifyType);
        dynamicObject.set("name", name);
        dynamicObject.set("chatsessionid", chatSessionId);
        dynamicObject.set("chatuser", RequestContext.get().getCurrUserId());
        dynamicObject.set("enable", "1");
        dynamicObject.set("status", "A");
        return dynamicObject;
    }

}
