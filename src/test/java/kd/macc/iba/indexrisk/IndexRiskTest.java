/*
 * Runs a risk scan over the RiskTestData fixture and follows the single event it raises through
 * the risk page strategy, the attribution strategy and the ascription action, all for user 1. The
 * order matters: scan, wait, read the event, build the page, then ascribe. The test then clears
 * the risk item's value type to see the ascription refusal reach the chat. Finally it restricts
 * user 1's org members to org 101 and checks that the page lists nothing.
 */
package kd.macc.iba.indexrisk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.gai.ChatSessions;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;
import kd.macc.iba.entity.IndexRiskResult;
import kd.macc.iba.entity.IndexRiskVO;
import kd.macc.iba.indexrisk.ascribe.AscribeAnalysisAction;
import kd.macc.iba.rsa.RiskTestData;
import kd.macc.iba.rsa.schedule.IBARiskScanTask;

/**
 * Job 9.3: the scan of RiskTestData, its risk item watching agent index 401 (REV) and notifying
 * user 1, raises one event for org 100; the risk page, the attribution strategy and the ascription
 * action answer for it.
 */
class IndexRiskTest {

    @Test
    void riskPageAndAttributionOfAScannedEvent() throws InterruptedException {
        RiskTestData.scan(true);
        long param = QueryServiceHelper.queryOne("iba_scanparam", "id", null).getLong("id");
        Map<String, Object> map = new HashMap<>();
        // The task receives the scan parameter as JSON text holding the entity number and the id
        // of the only iba_scanparam row.
        map.put("scanparam", "{\"number\": \"iba_scanparam\", \"id\": " + param + "}");
        new IBARiskScanTask().execute(RequestContext.get(), map);
        // The test waits for the scan before reading the event. The unfiltered queryOne on
        // iba_riskevent assumes the scan raised exactly one event.
        RiskTestData.awaitScan();
        long event = QueryServiceHelper.queryOne("iba_riskevent", "id", null).getLong("id");

        Map<String, Object> user = new HashMap<>();
        user.put("userId", 1L);
        // The current org is set to 100, the org the event was raised for, before the page
        // strategy is asked for its list.
        RequestContext.get().setOrgId(100L);
        IndexRiskResult page = (IndexRiskResult) StrategyFactory.getStrategy("IndexRisk").execute("IndexRisk", "{}", user);
        List<IndexRiskVO> risks = page.getIndexRiskVOList();
        assertEquals(1, risks.size());
        // the scan time is that of the org's last scan log
        assertEquals(QueryServiceHelper.queryOne("iba_exelog", "checktime", new QFilter("org", "=", 100L).toArray()).getDate("checktime").getTime(),
            page.getScanTime().getTime());
        // The fresh event is expected to be unread ("0"), to belong to index 401, to have a
        // description containing the org name, and to have a first rule text containing 200.
        assertEquals("0", risks.get(0).getRead());
        assertEquals("401", risks.get(0).getIndexId());
        assertTrue(risks.get(0).getDesc().contains("华东公司"), risks.get(0).getDesc());
        assertTrue(risks.get(0).getRule().get(0).contains("200"), risks.get(0).getRule().toString());

        // Session id S1 is shared by the attribution call, the action map and the chat listener,
        // so all three refer to one chat session.
        user.put("chatSessionId", "S1");
        JSONObject result = (JSONObject) StrategyFactory.getStrategy("AscribeAnalysis").execute("AscribeAnalysis",
            "{\"indexId\": \"401\", \"riskId\": \"" + event + "\", \"userInput\": \"收入为何异常\"}", user);
        // statisticsMap comes back as JSON text keyed by index id. For 401 the attribution type
        // must be same_attribution, and the dimension parameters must carry org id 100 and a
        // last-month period label.
        JSONObject statistics = JSON.parseObject(result.getString("statisticsMap")).getJSONObject("401");
        assertEquals("same_attribution", statistics.getString("attribution_type"));
        String dimensions = result.getString("dimensionParams");
        assertTrue(dimensions.contains("\"id\":\"100\"") && dimensions.contains("上月"), dimensions);
        Map<String, String> action = new HashMap<>();
        action.put("chatSessionId", "S1");
        action.put("runId", "R93");
        action.put("identifyType", "C93");
        action.put("analysisParams", "{\"indexId\": \"401\", \"riskId\": \"" + event + "\", \"userInput\": \"收入为何异常\"}");
        // The action runs under run id R93. Afterwards the number of the saved chart must appear
        // as key=<number> in the agent messages cached for R93, and the event's first user entry
        // must show viewstatus "1".
        new AscribeAnalysisAction().invokeAction("ascribe", action);
        // the attribution of the event's index, org and period is pushed as a chart
        String chart = QueryServiceHelper.queryOne("iba_chart_data", "number", null).getString("number");
        assertTrue(String.join("\n", ChatCacheHelper.getSaveAgentMsgCache("R93")).contains("key=" + chart));
        DynamicObject read = BusinessDataServiceHelper.loadSingle(event, "iba_riskevent");
        assertEquals("1", read.getDynamicObjectCollection("userentryentity").get(0).getString("viewstatus"));

        // an item without a value type: the ascription's refusal reaches the chat
        List<String> pushed = new ArrayList<>();
        // The listener collects what is pushed to session S1 while the failing action runs. It is
        // removed before the assertion so no later pushes are collected.
        ChatSessions.listen("S1", pushed::add);
        DynamicObject item = BusinessDataServiceHelper.loadSingle(read.getLong("riskitem_id"), "iba_riskitem");
        // With valuetype cleared on the event's risk item, the next ascription is expected to
        // throw a KDBizException and also push its refusal message to the chat.
        item.set("valuetype", "");
        SaveServiceHelper.save(new DynamicObject[]{item});
        assertThrows(KDBizException.class, () -> new AscribeAnalysisAction().invokeAction("ascribe", action));
        ChatSessions.unlisten("S1");
        assertTrue(pushed.contains("指标值类型不可为空。"), pushed.toString());

        // the item's model is its analysis system, whose scheme limits user 1 to org 101
        DynamicObject org = BusinessDataServiceHelper.loadSingle(11L, "iba_dimension");
        // Org dimension 11 is placed under system 10, and user 1 is granted an enabled member
        // scope on that system listing only ",101,". The org 100 event is therefore expected to
        // drop out, leaving the page empty.
        org.set("system", 10L);
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("iba_dimmemberperm");
        perm.set("system", 10L);
        perm.set("enable", "1");
        perm.getDynamicObjectCollection("permobjectentity").addNew().set("permobjecttype", "bos_user");
        perm.getDynamicObjectCollection("permobjectentity").get(0).set("permobjectid", "1");
        DynamicObject scope = perm.getDynamicObjectCollection("memberscopeentity").addNew();
        scope.set("dimension", org);
        scope.set("datapermtype", "3");
        scope.set("permissiontype", "1");
        scope.set("datascopev_tag", ",101,");
        SaveServiceHelper.save(new DynamicObject[]{org, perm});
        page = (IndexRiskResult) StrategyFactory.getStrategy("IndexRisk").execute("IndexRisk", "{}", user);
        assertEquals(0, page.getIndexRiskVOList().size());
    }
}
