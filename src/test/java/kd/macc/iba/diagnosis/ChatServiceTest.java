package kd.macc.iba.diagnosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.httpsse.core.BlockingIterator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.diagnosis.cache.DiagnosisLocalCache;
import kd.macc.iba.diagnosis.cache.IndexRedis;
import kd.macc.iba.diagnosis.chat.GptChatServiceImpl;
import kd.macc.iba.diagnosis.chat.SseMsgSender;
import kd.macc.iba.diagnosis.chat.model.ChatHistory;
import kd.macc.iba.diagnosis.chat.model.ChatHistoryDetail;
import kd.macc.iba.diagnosis.classification.FinalizerAction;
import kd.macc.iba.diagnosis.classification.SummarizeAction;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;
import kd.macc.iba.diagnosis.helper.ChatHistoryHelper;
import kd.macc.iba.diagnosis.msg.TextAgentMsg;

/** Job 6.1 through the chat's entry, GptChatServiceImpl.processUserMsg, as `./run chat` calls it. */
class ChatServiceTest {

    private static final String CARD = "{\"type\": \"indicator-query\", \"content\": {\"cachekey\": \"1;S1;;R1;营业收入是多少\", \"items\": "
            + "[{\"title\": \"营业收入\", \"periodKey\": \"period\", \"list\": ["
            + "{\"name\": \"组织\", \"dimensionNumber\": \"org\", \"dimensionSource\": \"bos_org\", \"value\": [{\"id\": \"1\", \"name\": \"华东\"}]},"
            + "{\"name\": \"期间\", \"dimensionNumber\": \"period\", \"dimensionSource\": \"iba_analysisperiod\", \"value\": [{\"id\": \"2511\", \"name\": \"2025年11月\"}]}]}]}}";

    @BeforeEach
    void data() {
        DataStore.reset();
        ChatHistory chat = new ChatHistory("C1", "S1", "营业收入是多少");
        chat.addChatHistoryDetail(new ChatHistoryDetail("robot", "[" + CARD + "]", "R1", MsgTypeEnum.DIMENSION_CLARIFY));
        ChatHistoryHelper.saveChatHistory(chat);
        // the run id as the send-type step leaves it (that step stays behind the licence check)
        IndexRedis.set("wf_cwzdfx_C1", "R1");
    }

    private static void flow(String... steps) {
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("gai_flow");
        flow.set("number", GptChatServiceImpl.DEFAULT_PROCESS_NUMBER);
        DynamicObjectCollection rows = flow.getDynamicObjectCollection("steps");
        for (String step : steps) {
            DynamicObject row = rows.addNew();
            row.set("actionclass", step.split("#")[0]);
            row.set("actionname", step.split("#")[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }

    /** The types of the messages the client gets for the user message. */
    private static List<String> chat(String userMsg) {
        BlockingIterator<String> queue = new BlockingIterator<>();
        SseMsgSender.init(queue);
        new GptChatServiceImpl().processUserMsg(userMsg);
        SseMsgSender.clean();
        List<String> types = new ArrayList<>();
        queue.forEachRemaining(message -> {
            types.add(JSON.parseArray(message).getJSONObject(0).getString("type"));
        });
        return types;
    }

    private static DynamicObjectCollection rows() {
        return ChatHistoryHelper.loadDyByIdentifyType("C1").getDynamicObjectCollection("entryentity");
    }

    // A question runs the flow (SummarizeAction, then FinalizerAction: jobs 6.4 and 6.5); the run's thinking, agent messages and answer are saved, merged in
    // that order, as one robot row, and the run's caches are cleared. "ok" on the run's index card
    // resumes the flow with the session's variables, so its answer is saved for the run too.
    @Test
    void questionRunsTheFlowAndSavesTheRunMerged() {
        flow(SummarizeAction.class.getName() + "#qing_sensitive", FinalizerAction.class.getName() + "#finish");
        ChatCacheHelper.cacheSaveAgentMsg("R1", new TextAgentMsg("检索中"));
        List<String> types = chat("{\"identifyType\": \"C1\", \"userInput\": \"你是谁\", \"operateTypeParams\": "
                + "{\"identifyType\": \"C1\", \"runId\": \"R1\"}}");

        assertEquals(Arrays.asList("chain_thinking", "start", "markdown", "end"), types);
        DynamicObject row = rows().get(rows().size() - 1);
        assertEquals(Arrays.asList("R1", "answer"), Arrays.asList(row.getString("runid"), row.getString("msgtype")));
        JSONArray content = JSON.parseArray(row.getString("content_tag"));
        assertEquals(Arrays.asList("chain_thinking", "text", "markdown"), Arrays.asList(content.getJSONObject(0).getString("type"),
                content.getJSONObject(1).getString("type"), content.getJSONObject(2).getString("type")));
        assertNull(ChatCacheHelper.getChatDetailCache("R1"));

        chat("{\"identifyType\": \"C1\", \"confirm\": \"ok\", \"userInput\": " + JSON.toJSONString("[" + CARD.replace("indicator-query", "indicator") + "]") + "}");
        assertTrue(rows().get(rows().size() - 1).getString("content_tag").contains("markdown"));
    }

    // "ok" on a dimension card saves the user's reply, puts the confirmed card in the robot's row
    // and resumes the flow with the confirmed queries (taking the session's indexes from the cache).
    @Test
    void okOnACardSavesTheReplyAndResumes() {
        flow(FinalizerAction.class.getName() + "#finish");
        DiagnosisLocalCache.put("IndexClear" + "S1", Collections.singletonList(JSON.parseObject(
                "{\"operateType\": \"1\", \"title\": {\"id\": \"501\", \"name\": \"营业收入\"}}")));
        String confirmed = CARD.replace("华东", "华东制造有限公司");
        chat("{\"identifyType\": \"C1\", \"confirm\": \"ok\", \"userInput\": " + JSON.toJSONString("[" + confirmed + "]") + "}");

        assertEquals("user", rows().get(1).getString("usertype"));
        assertEquals("请按照上述信息继续回答。", JSON.parseArray(rows().get(1).getString("content_tag")).getJSONObject(0).getString("content"));
        assertTrue(rows().get(0).getString("content_tag").contains("华东制造有限公司"));
        assertTrue(DiagnosisLocalCache.getJSONArray("IndexClear" + "S1").isEmpty());
    }

    // "cancel" saves the reply as a cancel.
    @Test
    void cancelOnACardIsSavedAsACancel() {
        flow(FinalizerAction.class.getName() + "#finish");
        chat("{\"identifyType\": \"C1\", \"confirm\": \"cancel\", \"userInput\": " + JSON.toJSONString("[" + CARD.replace("indicator-query", "indicator") + "]") + "}");

        assertEquals(Arrays.asList("user", "cancel", "R1"), Arrays.asList(rows().get(1).getString("usertype"),
                rows().get(1).getString("msgtype"), rows().get(1).getString("runid")));
    }

    // "stop" stops the session's flow, answers stop and end, and saves nothing.
    @Test
    void stopSavesNothing() {
        ChatCacheHelper.cacheChatDetail("R1", new ChatHistoryDetail("robot", "[]", "R1", MsgTypeEnum.ANSWER));
        List<String> types = chat("{\"identifyType\": \"C1\", \"confirm\": \"stop\"}");

        assertEquals(Arrays.asList("stop", "end"), types.subList(types.size() - 2, types.size()));
        assertEquals(1, rows().size());
    }

    // A message without identifyType answers the error text, and the end message still goes out.
    @Test
    void missingIdentifyTypeAnswersTheErrorText() {
        BlockingIterator<String> queue = new BlockingIterator<>();
        SseMsgSender.init(queue);
        new GptChatServiceImpl().processUserMsg("{\"userInput\": \"你是谁\"}");
        SseMsgSender.clean();
        List<String> messages = new ArrayList<>();
        queue.forEachRemaining(messages::add);

        assertTrue(messages.get(messages.size() - 2).contains("identifyType不能为空"), messages.toString());
        assertEquals("end", JSON.parseArray(messages.get(messages.size() - 1)).getJSONObject(0).getString("type"));
    }
}
