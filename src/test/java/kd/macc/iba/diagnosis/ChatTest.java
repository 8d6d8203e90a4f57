/*
 * Tests single steps of the diagnosis chat against a store reset before each test. The steps
 * covered are the flow lookup, the licence gate of the send-type step, the classification of a
 * follow-up, the summary through a stored prompt, the merging of thinking chains, the saving of a
 * confirmed card into the robot history, and think-block removal. Helpers build the records the
 * steps read: two prompts with ${...} placeholders, one flow of action steps under FLOW, and chat
 * C1 of session S1 with given history rows. Each test calls the action or helper directly and
 * checks its returned map, its run's cache or the saved history.
 */
package kd.macc.iba.diagnosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.httpsse.core.BlockingIterator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.diagnosis.cache.IndexRedis;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfo;
import kd.macc.iba.diagnosis.chat.SseMsgSender;
import kd.macc.iba.diagnosis.chat.model.ChatHistory;
import kd.macc.iba.diagnosis.chat.model.ChatHistoryDetail;
import kd.macc.iba.diagnosis.classification.FinalizerAction;
import kd.macc.iba.diagnosis.classification.IndexClassificationAction;
import kd.macc.iba.diagnosis.classification.SendTypeClassificationAction;
import kd.macc.iba.diagnosis.classification.SummarizeAction;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.helper.ChainThinkingHelper;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;
import kd.macc.iba.diagnosis.helper.ChatHistoryHelper;
import kd.macc.iba.diagnosis.helper.GaiProcessHelper;
import kd.macc.iba.diagnosis.helper.IndexTaskWorkflowHelper;
import kd.macc.iba.diagnosis.indexclear.IndexExtractUtil;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.TextAgentMsg;

class ChatTest {

    /**
     * The number the flow helper saves under and the send-type test passes to the chat call.
     */
    private static final String FLOW = "process-2503289E1C1386";

    @BeforeEach
    void data() {
        // Clears every saved record so each test starts from the two prompts alone.
        DataStore.reset();
        prompt("prompt-240708F80A1EA9", "关于“${input}”的回答");
        // The summary test's expected text shows this prompt filled with resultstr B and input
        // 总结一下.
        prompt("prompt-25010912EA8E2C", "总结：${resultstr}；问题：${input}");
    }

    /**
     * Saves one gai_prompt record holding the template text under the given number.
     */
    private static void prompt(String number, String content) {
        DynamicObject prompt = BusinessDataServiceHelper.newDynamicObject("gai_prompt");
        prompt.set("number", number);
        prompt.set("content", content);
        SaveServiceHelper.save(new DynamicObject[]{prompt});
    }

    /** A flow of GPT action steps, each "class#action". */
    private static void flow(String... steps) {
        // The steps are saved as rows of one gai_flow in argument order.
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("gai_flow");
        flow.set("number", FLOW);
        DynamicObjectCollection rows = flow.getDynamicObjectCollection("steps");
        for (String step : steps) {
            DynamicObject row = rows.addNew();
            // Each step splits at '#' into class and action name; a step without '#' throws
            // ArrayIndexOutOfBoundsException here.
            row.set("actionclass", step.split("#")[0]);
            row.set("actionname", step.split("#")[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }

    /** A chat C1 of session S1 holding the given rows: user type, message type, run id, content. */
    private static void history(String[]... rows) {
        // Every row array is read as user type, message type, run id, content, while the detail
        // constructor takes content, run id, type, hence the indexes 3, 2, 1.
        ChatHistory chat = new ChatHistory("C1", "S1", "营业收入是多少");
        for (String[] row : rows) {
            chat.addChatHistoryDetail(new ChatHistoryDetail(row[0], row[3], row[2], MsgTypeEnum.getByValue(row[1])));
        }
        ChatHistoryHelper.saveChatHistory(chat);
    }

    private static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        // Arguments go in key, value pairs; an odd count throws on the last key, and a repeated
        // key keeps its later value.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static List<String> types(BlockingIterator<String> queue) {
        List<String> types = new ArrayList<>();
        // Each message is a JSON array, and only its first element's type is collected.
        queue.forEachRemaining(message -> types.add(JSON.parseArray(message).getJSONObject(0).getString("type")));
        return types;
    }

    // 6.1 (the flow itself runs in ChatServiceTest): an unknown flow is refused with its number.
    @Test
    void unknownFlowIsRefused() {
        // The unknown flow number surfaces in the exception message after the fixed prefix.
        KDBizException unknown = assertThrows(KDBizException.class, () -> GaiProcessHelper.chat("S1", "no-such-flow", "?", null));
        assertEquals("调用任务流异常: no flow numbered no-such-flow", unknown.getMessage());
    }

    // 6.2: the licence service refuses, so the action reports it, pushes the licence message and
    // neither starts a run nor saves the chat.
    @Test
    void sendTypeStopsBehindTheLicence() {
        flow(SendTypeClassificationAction.class.getName() + "#send");
        BlockingIterator<String> queue = new BlockingIterator<>();
        SseMsgSender.init(queue);
        // Messages pushed between init and clean land in the queue.
        GaiProcessHelper.chat("S1", FLOW, "营业收入是多少", params("identifyType", "C62"));
        SseMsgSender.clean();

        List<String> messages = new ArrayList<>();
        queue.forEachRemaining(messages::add);
        // Exactly two messages go out, and the second carries the licence text.
        assertEquals(2, messages.size());
        assertTrue(messages.get(1).contains("licence"), messages.get(1));
        // Calling the action directly reports hasLicense as false and nothing else.
        Map<String, String> result = new SendTypeClassificationAction().invokeAction("send", params("chatSessionId", "S1", "identifyType", "C62"));
        assertEquals(Collections.singletonMap("hasLicense", "false"), result);
        // No run id is stored under wf_cwzdfx_ plus the identify type.
        assertNull(IndexRedis.get("wf_cwzdfx_C62"));
        // No chat history record is saved.
        assertTrue(QueryServiceHelper.query("iba_chathistorywf", "number", null).isEmpty());
    }

    // 6.3: the type comes from the model's reply past its thinking, and a follow-up's question is
    // rewritten in the history; its index extraction without names takes the followed run's clarify result.
    @Test
    void classificationMapsTheReplyAndRewritesAFollowUp() {
        // The history holds the follow-up of run R63 and the clarify result of run R0, which names
        // index 502 净利润.
        history(new String[]{"user", "follow_up", "R63", JSON.toJSONString(Collections.singletonList(new TextAgentMsg("那净利润呢")))},
                new String[]{"user", "clarify_result", "R0", "[{\"id\": \"502\", \"title\": \"净利润\"}]"});
        // The JSON inside the think block would give 其他; the expected index_query comes from the
        // 指标查询 reply after it, and newInput comes from newQuestion.
        Map<String, String> result = new IndexClassificationAction().invokeAction("classify", params("chatSessionId", "S1",
                "identifyType", "C1", "runId", "R63", "followUp", "R0", "input", "那净利润呢",
                "prompt_output", "<think>不是{\"type\": \"其他\"}</think>\n{\"type\": \"指标查询\", \"newQuestion\": \"2024年净利润\"}"));

        assertEquals("index_query", result.get("type"));
        assertEquals("2024年净利润", result.get("newInput"));
        // The first history row, the follow-up, gets newQuestion as its changeInput.
        String row = ChatHistoryHelper.loadDyByIdentifyType("C1").getDynamicObjectCollection("entryentity").get(0).getString("content_tag");
        assertEquals("2024年净利润", JSON.parseArray(row).getJSONObject(0).getString("changeInput"));
        // With an empty index list, the extraction returns the titles from the clarify result of
        // run R0, the run named by followUp.
        assertEquals("[\"净利润\"]", new IndexExtractUtil().invokeAction("extract", params("chatSessionId", "S1", "identifyType", "C1",
                "runId", "R63", "followUp", "R0", "indexResult", "{\"index\": []}")).get("indexParam"));
    }

    // 6.4: the summary answers through its stored prompt with the latest answer that has content,
    // and caches the answer for the run.
    @Test
    void summarizeAnswersThroughTheStoredPromptAndCaches() {
        // The newest robot answer, R2, is empty, so the summary takes B from R1 rather than A.
        history(new String[]{"robot", "answer", "R0", "A"}, new String[]{"robot", "answer", "R1", "B"},
                new String[]{"user", "question", "R2", "Q"}, new String[]{"robot", "answer", "R2", ""});
        new SummarizeAction().invokeAction("qing_summarize", params("chatSessionId", "S1", "identifyType", "C1",
                "runId", "R64", "input", "总结一下"));

        // The answer is cached as the chat detail of run R64, a JSON array whose first element
        // holds the text.
        JSONObject answer = JSON.parseArray(ChatCacheHelper.getChatDetailCache("R64").getContent()).getJSONObject(0);
        assertEquals("总结：B；问题：总结一下", answer.getString("content"));
    }

    @Test
    void thinkingChainsOfARunMergeOldestFirst() {
        // Three chains are sent in order: intent, thinking, index.
        ChainThinkingHelper.sendChainThinkingFinishedMsg("S1", "R66", new ChainThinkInfo(ThinkCategoryType.INTENT, "指标查询"));
        ChainThinkingHelper.sendChainThinkingFinishedMsg("S1", "R66", new ChainThinkInfo(ThinkCategoryType.THINKING, "想"));
        ChainThinkingHelper.sendChainThinkingFinishedMsg("S1", "R66", new ChainThinkInfo(ThinkCategoryType.INDEX, "净利润"));

        // The cached chains start with intent and then index, so the thinking entry sent between
        // them does not sit between them.
        JSONArray chains = JSON.parseObject(ChatCacheHelper.getChainThinkingCache("R66")).getJSONObject("content").getJSONArray("chains");
        assertEquals(Arrays.asList("intent", "index"), Arrays.asList(chains.getJSONObject(0).getString("category"),
                chains.getJSONObject(1).getString("category")));
    }

    @Test
    void confirmedCardReplacesItsTypeInTheRobotHistoryAtTheEnd() {
        // The robot row of run R67 holds a text element and an empty indicator card.
        history(new String[]{"robot", "index_clarify", "R67", "[{\"type\":\"text\",\"content\":\"请选择\"},{\"type\":\"indicator\",\"content\":{}}]"});
        AgentMsg card = JSON.parseObject("{\"type\":\"indicator\",\"content\":{\"items\":[1]}}", kd.macc.iba.diagnosis.msg.IndicatorAgentMsg.class);
        // The call reports success; the card's content fills the indicator element and the text
        // stays first.
        assertTrue(ChatHistoryHelper.updateIndicatorRobotHistory("C1", Collections.singletonList(card), "indicator", "index_clarify", "R67"));

        JSONArray row = JSON.parseArray(ChatHistoryHelper.loadDyByIdentifyType("C1").getDynamicObjectCollection("entryentity").get(0).getString("content_tag"));
        assertEquals(Arrays.asList("text", "indicator"), Arrays.asList(row.getJSONObject(0).getString("type"), row.getJSONObject(1).getString("type")));
        // The items of the confirmed card replace the empty content.
        assertEquals("[1]", row.getJSONObject(1).getJSONObject("content").getString("items"));
    }

    // A robot row of plain text holds no card: it is passed over and the card gets a new robot row.
    @Test
    void confirmedCardIsSavedPastARobotRowOfPlainText() {
        // The only robot row is plain text, so it holds no card to update.
        history(new String[]{"robot", "answer", "R0", "好的"});
        AgentMsg card = JSON.parseObject("{\"type\":\"indicator\",\"content\":{\"items\":[1]}}", kd.macc.iba.diagnosis.msg.IndicatorAgentMsg.class);
        assertTrue(ChatHistoryHelper.updateIndicatorRobotHistory("C1", Collections.singletonList(card), "indicator", "index_clarify", "R67"));

        // The original row plus a new robot row holding the card.
        assertEquals(2, ChatHistoryHelper.loadDyByIdentifyType("C1").getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void thinkBlocksAreRemovedOneByOne() {
        // Each block is cut separately, even across a line break: "<think>x\ny</think>" and
        // "<think>z</think>" go, leaving "a\nb c", whereas one cut from the first <think> to the
        // last </think> would leave "a\nc".
        assertEquals("a\nb c", IndexTaskWorkflowHelper.removeThinkInfo("a\n<think>x\ny</think>b <think>z</think>c"));
    }
}
