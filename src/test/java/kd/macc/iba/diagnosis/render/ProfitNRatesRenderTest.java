/*
 * Seeds three agent indexes, renders a one-profit-five-rates answer from one row of index values,
 * and reads back the messages the handler cached under the request id. The reset before each test
 * means the indexes saved by index() are the only ones in the store. The test expects exactly
 * three messages in order: the intro text, the profit's progress payload and a card list.
 */
package kd.macc.iba.diagnosis.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.AgentEnum;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;

/** Job 8.2, the one-profit-five-rates path: intro text, the profit's progress bar and the rate cards. */
class ProfitNRatesRenderTest {

    @BeforeEach
    void data() {
        // Resetting first keeps rows saved by earlier tests out of the store, so each of ids 501
        // to 503 exists once.
        DataStore.reset();
        index(501, "OP01", "利润总额");
        index(502, "OP02", "净资产收益率");
        index(503, "OP04", "资产负债率");
    }

    /**
     * Saves one enabled agent index; OP01, OP02 and OP04 are the same numbers the test row uses as
     * indexNumber.
     */
    private static void index(long id, String number, String name) {
        DynamicObject index = BusinessDataServiceHelper.newDynamicObject("iba_agentindex");
        index.set("id", id);
        index.set("number", number);
        index.set("name", name);
        index.set("enable", "1");
        index.set("tag", "10001");
        SaveServiceHelper.save(new DynamicObject[]{index});
    }

    @Test
    void sendsTextProgressAndCards() {
        // One row holds the period name and one entry per index; OP01 carries budget figures,
        // while OP02 and OP04 carry only an actual value and a year-on-year difference.
        List<Map<String, Object>> rows = Arrays.asList(JSON.parseObject("{'periods': {'combineName': ['2024年12月']}, 'index': ["
                + "{'indexNumber': 'OP01', 'index': '利润总额', 'orgnazition': '华东制造', 'actualValue': '1200', 'budgetTargetValue': '1000',"
                + " 'indexBudgetExcuteRate': '120.00%', 'budgetExcuteDeviation': '200', 'chartunit': '3', 'suffixunit': '元'},"
                + "{'indexNumber': 'OP02', 'index': '净资产收益率', 'orgnazition': '华东制造', 'actualValue': '12.50%', 'yearGrowValueDiff': '-1.2%'},"
                + "{'indexNumber': 'OP04', 'index': '资产负债率', 'orgnazition': '华东制造', 'actualValue': '55.00%', 'yearGrowValueDiff': '3.5%'}]}"));
        BizRenderInfo info = new BizRenderInfo("S8", "R-OPFR", "C8", "一利五率怎么样", AgentEnum.OPFR, rows);

        ProfitNRatesHandler.render(info);

        // Messages are read back under the same request id that was given to BizRenderInfo.
        String[] sent = ChatCacheHelper.getSaveAgentMsgCache("R-OPFR");
        assertEquals(3, sent.length);
        assertEquals("华东制造截止到2024年12月国资委一利五率：", JSON.parseObject(sent[0]).getString("content"));
        JSONObject progress = JSON.parseObject(sent[1]).getJSONObject("content");
        assertEquals("1200", progress.getString("num"));
        // With chartunit 3 the title becomes 万元, but num stays the raw actualValue of 1200.
        assertEquals("万元", progress.getString("numTitle"));
        // The progress value is the execution rate 120.00% without its percent sign.
        assertEquals("120.00", progress.getString("progress"));
        JSONArray cards = JSON.parseObject(sent[2]).getJSONObject("content").getJSONArray("list");
        // There are five cards although the row has only two rates; the card at position 1 has no
        // data and shows '-' as its number.
        assertEquals(5, cards.size());
        JSONObject roe = cards.getJSONObject(0);
        assertEquals("净资产收益率", roe.getString("title"));
        assertEquals("-1.2%", roe.getString("subtitle"));
        // A fall of 1.2% in this rate leaves the subtitle with no colour.
        assertNull(roe.getString("subColor"));
        // 资产负债率: a year-on-year change of 3% or more marks a risk
        JSONObject debt = cards.getJSONObject(2);
        assertEquals("资产负债率", debt.getString("title"));
        assertEquals("#E73E33", debt.getString("subColor"));
        assertEquals("-", cards.getJSONObject(1).getString("num"));
        // Rendering also records a prompt number on the info object.
        assertEquals("prompt-251216EAFBD197", info.getPromptNumber());
    }
}
