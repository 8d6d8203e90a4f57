/*
 * Checks how the budget target of a fetched row is found. The fixtures are one agent index, 401,
 * and three enabled budget rows. The target is looked up by org, period and change type, and when
 * dimension values are given it is read from the row's per-dimension detail instead of its plain
 * target.
 */
package kd.macc.iba.diagnosis.fecthindex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The budget column of a fetched row: the target of the org, period and change type, by dimension values when given. */
class BudgetTargetTest {

    @BeforeEach
    void data() {
        // The data store is reset so budget rows from another test can't match these lookups.
        DataStore.reset();
        DynamicObject index = BusinessDataServiceHelper.newDynamicObject("iba_agentindex");
        index.set("id", 401L);
        index.set("number", "REV");
        SaveServiceHelper.save(new DynamicObject[]{index});
        // Org 100 has a plain target of 300 for period 2402 and an empty target for 2401 with
        // per-product details; org 101 exists only to be filtered out.
        budget(100, 2402, "1", "300", null);
        budget(100, 2401, "1", "", "[{'13': 1301, 'btarget': '120'}, {'13': 1302, 'btarget': '80'}]");
        budget(101, 2402, "1", "999", null);
    }

    /**
     * Saves one enabled budget row linked to index 401. The detail is parsed and written back with
     * toJSONString, so the single-quoted text is stored as standard JSON.
     */
    private static void budget(long org, long period, String variationType, String target, String detail) {
        DynamicObject budget = BusinessDataServiceHelper.newDynamicObject("iba_indexbudget");
        budget.set("index", BusinessDataServiceHelper.loadSingle(401L, "iba_agentindex"));
        budget.set("orgfield", org);
        budget.set("period", period);
        budget.set("variationtype", variationType);
        budget.set("budgetarytarget", target);
        budget.set("dimensiondetail_tag", detail == null ? null : JSON.parseArray(detail).toJSONString());
        budget.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{budget});
    }

    @Test
    void targetOfOrgPeriodChangeTypeAndDimensions() {
        List<DynamicObject> rows = AgentIndexBudgetHelper.queryBudgetTargetByIndexIds(Collections.singletonList(401L), Arrays.asList(100L));
        // Only org 100 is asked for, so org 101's row is left out and two rows remain.
        assertEquals(2, rows.size());
        // Each row carries the index number through the index.number path.
        assertEquals("REV", rows.get(0).getString("index.number"));
        Map<String, Object> none = Collections.emptyMap();
        assertEquals("300", AgentIndexBudgetHelper.getIndexBudgetTarget(rows, 100L, 2402L, "1", none));
        // No row has change type "3", so the lookup gives an empty string rather than null.
        assertEquals("", AgentIndexBudgetHelper.getIndexBudgetTarget(rows, 100L, 2402L, "3", none));
        // Dimension 13 with value "1302" picks that detail's btarget of 80. The asked value is a
        // string while the stored one is a number, and they still match.
        assertEquals("80", AgentIndexBudgetHelper.getIndexBudgetTarget(rows, 100L, 2401L, "1", Collections.singletonMap("13", "1302")));
        // A dimension value with no detail entry gives an empty string.
        assertEquals("", AgentIndexBudgetHelper.getIndexBudgetTarget(rows, 100L, 2401L, "1", Collections.singletonMap("13", "1309")));
    }
}
