/*
 * Runs the clarification steps of a chat query over the clarify fixtures and checks their output.
 * Index names are matched by IndexVectorHandler against the repository that indexRepository syncs.
 * Dimension values go through the clarify helper, which chains StatisticsDimPrepareAction,
 * ParamPrepareNewUtil and ParamVectorNewHandler on one shared input map. Results are read back
 * from the chat detail cache by run id, so each test uses its own run id and reads only the card
 * it produced.
 */
package kd.macc.iba.diagnosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;
import kd.macc.iba.diagnosis.helper.IndexTaskWorkflowHelper;
import kd.macc.iba.diagnosis.indexclear.ClearCancelUtil;
import kd.macc.iba.diagnosis.indexclear.IndexVectorHandler;
import kd.macc.iba.diagnosis.paramclear.ParamPrepareNewUtil;
import kd.macc.iba.diagnosis.paramclear.ParamVectorNewHandler;
import kd.macc.iba.diagnosis.paramclear.StatisticsDimPrepareAction;
import kd.macc.iba.faf.vector.VectorSchemaHelper;
import kd.macc.iba.faf.vector.dto.CreateSchemaResult;
import kd.macc.iba.faf.vector.processor.AgentDimensionVectorProcessor;
import kd.macc.iba.faf.vector.processor.AgentIndexVectorProcessor;
import kd.macc.iba.TestData;

/**
 * Jobs 7.1 to 7.3 on src/test/resources/clarify: orgs 1 华东制造有限公司 and 2 华南贸易有限公司, periods
 * 2025年10月 and 2025年11月, products, the agent indexes 营业收入 (501, with a derived 营业收入同比增长率 and a
 * product default), 净利润 (502, product optional) and 营业成本 (503, org and period only), the app's
 * similarity parameters and an org dimension repository configuration.
 */
class ClarifyTest {

    /**
     * Loads the clarify fixtures before every test, so each test starts from the records they
     * define.
     */
    @BeforeEach
    void data() throws IOException, URISyntaxException {
        TestData.load("/clarify");
    }

    /**
     * Pairs the arguments as key, value, key, value, so callers must pass an even count or the
     * read of keyValues[i + 1] runs past the end; a repeated key keeps its last value. Example:
     * params("runId", "R1", "type", "1") gives {runId=R1, type=1}.
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /**
     * Loads the agent indexes one by one in argument order, so the array keeps the order the ids
     * were given in.
     */
    private static DynamicObject[] indexes(long... ids) {
        List<DynamicObject> records = new ArrayList<>();
        for (long id : ids) {
            records.add(BusinessDataServiceHelper.loadSingle(id, "iba_agentindex"));
        }
        return records.toArray(new DynamicObject[0]);
    }

    /**
     * The schema must exist before synData is called, and the assertion stops the test at once if
     * the sync of indexes 501, 502 and 503 reports failure.
     */
    private static void indexRepository() {
        AgentIndexVectorProcessor processor = new AgentIndexVectorProcessor();
        processor.createSchema(null);
        assertTrue(processor.synData(indexes(501, 502, 503), Collections.singletonMap("existRepo", false)));
    }

    /**
     * Builds the org dimension repository from configuration 601 and adds three members by id, 1,
     * 2 and 999. Test 7.3 expects 999 in the sync log's failure tag. The schema number is returned
     * so callers can search the same repository.
     */
    private static String orgRepository() {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(601L, "iba_dim_vector_config");
        CreateSchemaResult result = new AgentDimensionVectorProcessor().createSchema(config);
        VectorSchemaHelper.batchAddKnowledge(result.getSchemaNumber(), Collections.singletonList("id"),
                Arrays.asList(new Object[]{1L}, new Object[]{2L}, new Object[]{999L}));
        return result.getSchemaNumber();
    }

    /** The card items of two indexes as a user confirmed them. */
    private static String items(long id1, String name1, long id2, String name2) {
        // The names are spliced into the JSON without escaping, so they must not contain double
        // quotes; each item has operateType "1" and a title holding the id as a string.
        return "[{\"tagName\": \"" + name1 + "\", \"operateType\": \"1\", \"title\": {\"id\": \"" + id1 + "\", \"name\": \"" + name1 + "\"}},"
                + " {\"tagName\": \"" + name2 + "\", \"operateType\": \"1\", \"title\": {\"id\": \"" + id2 + "\", \"name\": \"" + name2 + "\"}}]";
    }

    /** The statistic-dimension, parameter-preparation and value-clarification steps for the items and the model's reply. */
    private static Map<String, String> clarify(String items, String runId, String gptResult) {
        // The session, identify type and run id are the values the card is cached under; the
        // confirmed items go in as indexParam.
        Map<String, String> input = params("chatSessionId", "S1", "identifyType", "C1", "runId", runId, "isSatisfy", "true",
                "indexParam", items, "userInput", "营业收入是多少", "type", "1");
        // Each step's output is merged into the same map, so later steps see earlier results and a
        // key of the same name is overwritten.
        input.putAll(new StatisticsDimPrepareAction().invokeAction("statistics", input));
        // The statistics answer is fixed as an empty array, so only gptResult differs between
        // tests.
        input.put("statisticsGptResult", "[]");
        input.putAll(new ParamPrepareNewUtil().invokeAction("prepare", input));
        input.put("gptResult", gptResult);
        // The value handler reads the model's per-index parameter reply from gptResult, alongside
        // everything the earlier steps added.
        Map<String, String> result = new ParamVectorNewHandler().invokeAction("param", input);
        // The statistic-dimension result is copied onto the returned map so test 7.2 can read it
        // from there.
        result.put("statisticsdimresult", input.get("statisticsdimresult"));
        return result;
    }

    // 7.1: index names synced into a new repository; "收入"/"利润" give a card with the matching
    // indexes and their percent similarity, exact names are taken without asking, cancel answers.
    @Test
    void indexNamesMatchIntoACardOrAreTakenAndCancelClears() {
        // The repository has to be synced first, because the handler searches it for the asked
        // names.
        indexRepository();
        Map<String, String> input = params("indexParam", "[\"收入\", \"利润\"]", "runId", "R1", "chatSessionId", "S1",
                "userInput", "收入和利润是多少", "type", "1", "identifyType", "C1");
        // Neither "收入" nor "利润" is an exact index name, so the handler must build a card instead
        // of accepting them.
        Map<String, String> result = new IndexVectorHandler().invokeAction("index", input);

        // isSatisfy "false" means the user still has to choose, and the card is cached under run
        // R1.
        assertEquals("false", result.get("isSatisfy"));
        JSONObject card = JSON.parseArray(ChatCacheHelper.getChatDetailCache("R1").getContent()).getJSONObject(0);
        // The second card item is the one for "利润", whose best match is 净利润.
        JSONObject profit = card.getJSONObject("content").getJSONArray("items").getJSONObject(1);
        assertEquals("indicator", card.getString("type"));
        assertEquals("净利润", profit.getJSONObject("title").getString("name"));
        // Similarity is rendered as a percent with one decimal, here 80.0%.
        assertEquals("80.0%", profit.getJSONObject("title").getString("similarity"));
        assertEquals("一利五率", profit.getJSONArray("recommendList").getJSONObject(2).getString("name"));
        // Syncing sets the index's synstatus to "C", checked here on index 502.
        assertEquals("C", QueryServiceHelper.queryOne("iba_agentindex", "synstatus", new QFilter("id", "=", 502L).toArray()).getString("synstatus"));

        input.put("indexParam", "[\"营业收入\", \"净利润\"]");
        input.put("runId", "R2");
        // Exact names are accepted directly, so the result is satisfied and no card is cached for
        // R2.
        assertEquals("true", new IndexVectorHandler().invokeAction("index", input).get("isSatisfy"));
        assertNull(ChatCacheHelper.getChatDetailCache("R2"));

        // A cancel of type index_query on run R1 turns that run's cached message into a CANCEL
        // message.
        new ClearCancelUtil().invokeAction("cancel", params("runId", "R1", "chatSessionId", "S1", "identifyType", "C1", "type", "index_query"));
        assertEquals(MsgTypeEnum.CANCEL, ChatCacheHelper.getChatDetailCache("R1").getMsgType());
    }

    // 7.2: the overall performance stands for all indexes and keeps only the dimensions they all
    // share; an org's short name and a period name resolve to members, an unknown org becomes a
    // choice of all orgs on the card.
    @Test
    void dimensionValuesResolveAndUnknownOnesBecomeChoices() {
        // The org repository lets org names in the reply resolve to org records.
        orgRepository();
        // Id 0 titled 整体表现 covers all asked indexes. The two replies spell their keys differently
        // (组织/期间 in one, org and period(期间) in the other), so resolution has to accept both forms.
        Map<String, String> result = clarify(items(0, "整体表现", 503, "营业成本"), "R3",
                "[{\"index\": \"整体表现\", \"parameter\": [{\"组织\": \"华东制造\", \"期间\": [\"2025年11月\"]}]},"
                        + " {\"index\": \"营业成本\", \"parameter\": [{\"org\": \"西北分公司\", \"period(期间)\": [\"2025年10月\"]}]}]");

        // The shared dimensions are sorted before comparing because their order isn't fixed by the
        // assertion.
        List<String> shared = JSON.parseArray(result.get("statisticsdimresult")).getJSONObject(0).getJSONArray("dimensions").toJavaList(String.class);
        Collections.sort(shared);
        // Only org and period remain because index 503 has no other dimension, and the overall
        // item keeps only what every index shares.
        assertEquals(Arrays.asList("org(组织)", "period(期间)"), shared);
        assertEquals("false", result.get("isSatisfy"));
        JSONArray items = JSON.parseArray(ChatCacheHelper.getChatDetailCache("R3").getContent()).getJSONObject(0)
                .getJSONObject("content").getJSONArray("items");
        Map<String, JSONArray> orgs = new HashMap<>();
        Map<String, String> periods = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            for (Object entry : items.getJSONObject(i).getJSONArray("list")) {
                JSONObject param = (JSONObject) entry;
                // Org entries record the chosen value per item title and must offer both fixture
                // orgs as choices; every other entry is taken to be the period.
                if ("org".equals(param.getString("dimensionNumber"))) {
                    orgs.put(items.getJSONObject(i).getString("title"), param.getJSONArray("value"));
                    assertEquals(2, param.getJSONArray("list").size());
                } else {
                    periods.put(items.getJSONObject(i).getString("title"), param.getJSONArray("value").getJSONObject(0).getString("id"));
                }
            }
        }
        // The short name 华东制造 resolves to org 1.
        assertEquals("1", orgs.get("整体表现").getJSONObject(0).getString("id"));
        // 西北分公司 matches no org, so its value stays empty and the user picks from the offered list.
        assertTrue(orgs.get("营业成本").isEmpty());
        // Period names resolve to their ids, 2025年11月 to 2511 and 2025年10月 to 2510.
        assertEquals("2511", periods.get("整体表现"));
        assertEquals("2510", periods.get("营业成本"));
    }

    // 7.3: a dimension repository gets its schema on the configuration, its members' texts from
    // the search callback and their states in the sync log; a search finds an org by short name.
    @Test
    void dimensionRepositorySyncsThroughItsCallbacksAndIsSearched() {
        // Creating the repository also runs the sync whose traces are checked below.
        String schema = orgRepository();

        // After the sync the configuration is expected to hold vectorstatus "A", the new schema
        // number and synstatus "D".
        DynamicObject config = QueryServiceHelper.queryOne("iba_dim_vector_config", "vectorstatus,schemanumber,synstatus", null);
        assertEquals(Arrays.asList("A", schema, "D"), Arrays.asList(config.getString("vectorstatus"),
                config.getString("schemanumber"), config.getString("synstatus")));
        DynamicObject log = QueryServiceHelper.queryOne("iba_dim_vector_synlog", "callbacknum,billsuccess_tag,billfail_tag,synstatus", null);
        // Three callbacks arrive, one for each added member, and only member 999 is tagged as
        // failed.
        assertEquals(3, log.getInt("callbacknum"));
        assertEquals("999", log.getString("billfail_tag"));
        assertEquals("D", log.getString("synstatus"));

        // Searching "华东" in the schema must return exactly one hit, org 1, whose text is its short
        // name.
        Map<String, Object> hits = IndexTaskWorkflowHelper.gaiSchemaSearch("华东", schema, 0.5f, 30, "vector", "1");
        JSONObject hit = (JSONObject) ((List<?>) hits.get("data")).get(0);
        assertEquals(Arrays.asList("华东制造", "1", "org"), Arrays.asList(hit.getString("chunk"), hit.getString("businessId"), hit.getString("orgtype")));
        assertEquals(1, ((List<?>) hits.get("data")).size());
    }

    // Indexes whose values are the same share one card item titled with both names (a short name
    // below the match threshold is offered, not taken), and the item splits back into one query
    // per index, the period first.
    @Test
    void itemsWithTheSameValuesMergeAndSplitBackPerIndex() {
        orgRepository();
        // Both indexes get the same org and period, so their card items share values and can
        // merge.
        Map<String, String> result = clarify(items(501, "营业收入", 502, "净利润"), "R4",
                "[{\"index\": \"营业收入\", \"parameter\": [{\"组织\": \"华东\", \"期间\": [\"2025年11月\"]}]},"
                        + " {\"index\": \"净利润\", \"parameter\": [{\"组织\": \"华东\", \"期间\": [\"2025年11月\"]}]}]");

        assertEquals("false", result.get("isSatisfy"));
        JSONArray items = JSON.parseArray(ChatCacheHelper.getChatDetailCache("R4").getContent()).getJSONObject(0)
                .getJSONObject("content").getJSONArray("items");
        // The merged item's title joins both index names with 、 in item order.
        assertEquals(1, items.size());
        assertEquals("营业收入、净利润", items.getJSONObject(0).getString("title"));
        // dimensionParams holds one query per index again, in the order of the confirmed items.
        JSONArray queries = JSON.parseArray(result.get("dimensionParams"));
        List<String> names = new ArrayList<>();
        for (Object query : queries) {
            JSONObject one = (JSONObject) query;
            names.add(one.getJSONObject("index").getString("name"));
            // In each split query the period entry comes first, and each query has three entries.
            assertEquals("period", one.getJSONArray("list").getJSONObject(0).getString("dimension_number"));
            assertEquals(3, one.getJSONArray("list").size());
        }
        assertEquals(Arrays.asList("营业收入", "净利润"), names);
    }

    // A reply without values: each index keeps its own card item, its dimensions offered with their defaults.
    @Test
    void indexesWithoutValuesKeepTheirDimensions() {
        // No org repository is built here, because a reply with empty parameters has nothing to
        // resolve.
        Map<String, String> result = clarify(items(503, "营业成本", 502, "净利润"), "R5",
                "[{\"index\": \"营业成本\", \"parameter\": []}, {\"index\": \"净利润\", \"parameter\": []}]");

        // Nothing is chosen, so nothing merges and each index keeps its own item.
        assertEquals(2, JSON.parseArray(ChatCacheHelper.getChatDetailCache("R5").getContent()).getJSONObject(0)
                .getJSONObject("content").getJSONArray("items").size());
        for (Object query : JSON.parseArray(result.get("dimensionParams"))) {
            JSONArray list = ((JSONObject) query).getJSONArray("list");
            // Each query lists period before org, both filled from the index's own dimensions.
            assertEquals(Arrays.asList("period", "org"), Arrays.asList(list.getJSONObject(0).getString("dimension_number"),
                    list.getJSONObject(1).getString("dimension_number")));
        }
    }
}
