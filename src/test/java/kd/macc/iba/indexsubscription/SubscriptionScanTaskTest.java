/*
 * Seeds a chat flow and two daily subscriptions, then runs the subscription scan once. It checks
 * which subscription ran by looking up its run id in the chat cache and by its execute count, and
 * then checks what the subscription service lists for collected items and home cards.
 */
package kd.macc.iba.indexsubscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.diagnosis.classification.FinalizerAction;
import kd.macc.iba.diagnosis.classification.SummarizeAction;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;
import kd.macc.iba.indexsubscription.service.IndexSubscriptionService;

/**
 * Job 9.4: a daily subscription started two days ago is due and runs its question through the chat
 * flow; one starting today is not; the list shows the collected question.
 */
class SubscriptionScanTaskTest {

    /**
     * Saves a collected, subscribed daily subscription for user 1 in org 100. The number becomes
     * the identifyType "C" + number, and runId is the key under which the test later looks for its
     * chat in the cache.
     */
    private static void subscription(String number, int daysAgo, String runId) {
        DynamicObject sub = BusinessDataServiceHelper.newDynamicObject("iba_index_subscription");
        sub.set("number", number);
        sub.set("chatuser", 1L);
        sub.set("chatuserorg", 100L);
        sub.set("collect", true);
        sub.set("subscribe", true);
        sub.set("collecttime", new Date());
        sub.set("subscribefrequency", "day");
        // The start time is midnight in the system default zone, daysAgo days back. For example, 2
        // gives midnight two days ago and 0 gives today's midnight.
        sub.set("starttime", Date.from(LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        sub.set("subscribequestion_tag", "本月收入是多少");
        sub.set("workflowparam_tag", "{\"identifyType\": \"C" + number + "\", \"runId\": \"" + runId + "\"}");
        SaveServiceHelper.save(new DynamicObject[]{sub});
    }

    @Test
    void dueSubscriptionsRunThroughTheChat() {
        // Clearing the store leaves only the flow and the two subscriptions saved below.
        DataStore.reset();
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("gai_flow");
        flow.set("number", "process-2503289E1C1386");
        // Each step string packs an action class and an action name separated by '#'. The flow
        // gets a summarize step followed by a finish step.
        for (String step : new String[]{SummarizeAction.class.getName() + "#qing_sensitive", FinalizerAction.class.getName() + "#finish"}) {
            DynamicObject row = flow.getDynamicObjectCollection("steps").addNew();
            row.set("actionclass", step.split("#")[0]);
            row.set("actionname", step.split("#")[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{flow});
        subscription("1", 2, "R91");
        // This subscription starts today, which the test expects not to be due yet.
        subscription("2", 0, "R92");

        new SubscriptionScanTask().execute(RequestContext.get(), new HashMap<>());

        // Only the subscription started two days ago ran: its chat detail has message type ANSWER,
        // R92 has no detail, and subscription 1's executecount is 1.
        assertEquals(MsgTypeEnum.ANSWER, ChatCacheHelper.getChatDetailCache("R91").getMsgType());
        assertNull(ChatCacheHelper.getChatDetailCache("R92"));
        assertEquals(1, QueryServiceHelper.queryOne("iba_index_subscription", "executecount", new kd.bos.orm.query.QFilter("number", "=", "1").toArray()).getInt("executecount"));

        Map<String, Object> content = new HashMap<>();
        content.put("type", "collect");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> listed = (List<Map<String, Object>>) IndexSubscriptionService.dispatch("listitemsbytype", content);
        assertEquals(2, listed.size());
        assertEquals("本月收入是多少", listed.get(0).get("question"));
        // the home cards sort the collected items by their collect time, read back as a Timestamp
        assertEquals(2, ((List<?>) ((Map<?, ?>) IndexSubscriptionService.dispatch("gethomesubscriptions", content)).get("data")).size());
    }
}
