/*
 * Exercises the attribution engine on one fixed three-level metric tree: margin is profit divided
 * by sales, profit is gross less expense, and gross is volume times unit margin. Each case builds
 * a request from base and current leaf values, runs Logic.runAttributionAnalysis and walks the
 * returned nested maps, where each node lists its children under "contributors". Two cases call
 * the Arithmetic and LMDI helpers directly, and one reads the methods recorded in ResultStorage
 * after a run.
 */
package kd.macc.iba.analysis.engine.attribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AttributionTest {

    private static final String TREE = "{"
            + "'margin': {'formula_type': 'DIVISION', 'children': ['profit', 'sales']},"
            + "'profit': {'formula_type': 'ADDITIVE_SUBTRACTIVE', 'children': ['gross', 'expense'], 'child_signs': {'expense': -1}},"
            + "'gross': {'formula_type': 'MULTIPLICATIVE', 'children': ['volume', 'unit_margin']},"
            + "'sales': {'formula_type': 'LEAF'}, 'expense': {'formula_type': 'LEAF'},"
            + "'volume': {'formula_type': 'LEAF'}, 'unit_margin': {'formula_type': 'LEAF'}}";

    /**
     * The JSON texts use single quotes, which fastjson's parser reads; every case shares this tree
     * and changes only the leaf values.
     */
    private static Map<String, Object> request(String base, String current) {
        return JSON.parseObject("{'top_metric_id': 'margin', 'tree_definition': " + TREE
                + ", 'leaf_values_base': " + base + ", 'leaf_values_current': " + current + "}");
    }

    /**
     * Fails with an AssertionError naming both ids when the child is absent, so a wrong tree shape
     * shows up in the test message.
     */
    private static Map<String, Object> contributor(Map<String, Object> node, String id) {
        for (Map<String, Object> child : (List<Map<String, Object>>) node.get("contributors")) {
            if (id.equals(child.get("metric_id"))) {
                return child;
            }
        }
        throw new AssertionError(id + " not under " + node.get("metric_id"));
    }

    private static double contribution(Map<String, Object> node, String id) {
        return (Double) contributor(node, id).get("absolute_contribution");
    }

    @Test
    void splitsTopChangeOverTheTree() {
        Map<String, Object> result = Logic.runAttributionAnalysis(request(
                "{'sales': 1000, 'expense': 100, 'volume': 10, 'unit_margin': 30}",
                "{'sales': 1250, 'expense': 150, 'volume': 12, 'unit_margin': 35}"));

        // Base: profit = 10 * 30 - 100 = 200, over sales 1000 gives 0.2; current: 12 * 35 - 150 =
        // 270, over 1250 gives 0.216, a change of 0.016.
        assertEquals(0.2, (Double) result.get("base_value"), 1e-12);
        assertEquals(0.216, (Double) result.get("current_value"), 1e-12);
        Map<String, Object> top = (Map<String, Object>) result.get("attribution_tree");
        // the quotient's two shares add up to its change, each level's shares add up to the parent's
        assertEquals(0.016, contribution(top, "profit") + contribution(top, "sales"), 1e-9);
        Map<String, Object> profit = contributor(top, "profit");
        // Expense carries sign -1 in profit, so its rise from 100 to 150 counts as -50.
        assertEquals(-50.0, contribution(profit, "expense"), 1e-9);
        Map<String, Object> gross = contributor(profit, "gross");
        // Gross moves from 10 * 30 = 300 to 12 * 35 = 420, so its two factors' shares must total
        // 120.
        assertEquals(120.0, contribution(gross, "volume") + contribution(gross, "unit_margin"), 1e-9);
        // a 1% bump of the sales leaf lowers the margin by 1/1.01
        assertEquals(-9900.9901, (Double) contributor(top, "sales").get("sensitivity_score"), 1e-4);
    }

    @Test
    void quotientWithoutBaseSalesIsLeftUnsplit() {
        // no sales a year before: the margin was 0 / 0, and the inverse of the sales has no base value
        Map<String, Object> result = Logic.runAttributionAnalysis(request(
                "{'sales': 0, 'expense': 0, 'volume': 0, 'unit_margin': 30}",
                "{'sales': 1250, 'expense': 150, 'volume': 12, 'unit_margin': 35}"));

        assertEquals(0.216, (Double) result.get("current_value"), 1e-12);
        assertTrue(((List<?>) ((Map<String, Object>) result.get("attribution_tree")).get("contributors")).isEmpty());
    }

    @Test
    void refusesTreeWithUndefinedChild() {
        // Leaf values are left empty since only the tree matters here: removing expense leaves
        // profit listing a child that has no definition.
        Map<String, Object> request = request("{}", "{}");
        ((Map<String, Map<String, Object>>) request.get("tree_definition")).remove("expense");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Logic.runAttributionAnalysis(request));
        assertTrue(e.getMessage().contains("'expense' 未在指标树中定义"), e.getMessage());
    }

    @Test
    void usesLmdiOnlyWhenEveryValueIsPositive() {
        Logic.runAttributionAnalysis(request(
                "{'sales': 1000, 'expense': 100, 'volume': 10, 'unit_margin': 30}",
                "{'sales': 1250, 'expense': 150, 'volume': 12, 'unit_margin': 35}"));
        assertEquals("LMDI", methodUnder("gross"));

        // A base unit margin of -3 makes one value non-positive, and the test expects that to
        // switch both gross and the top margin to substitution.
        Logic.runAttributionAnalysis(request(
                "{'sales': 1000, 'expense': 100, 'volume': 10, 'unit_margin': -3}",
                "{'sales': 1250, 'expense': 150, 'volume': 12, 'unit_margin': 5}"));
        assertEquals("ARITHMETIC_SUBSTITUTION", methodUnder("gross"));
        assertEquals("ARITHMETIC_SUBSTITUTION", methodUnder("margin"));
    }

    /**
     * Returns the method of the first stored entry whose parent_id matches, and fails naming the
     * parent when none does.
     */
    private static String methodUnder(String parentId) {
        for (Map<String, Object> entry : ResultStorage.getAllStoredResults()) {
            if (parentId.equals(entry.get("parent_id"))) {
                return (String) entry.get("method");
            }
        }
        throw new AssertionError(parentId);
    }

    @Test
    void substitutionTakesFactorsInListOrder() {
        Map<String, Double> base = new HashMap<>(Map.of("a", 2.0, "b", 3.0));
        Map<String, Double> current = new HashMap<>(Map.of("a", 4.0, "b", 5.0));
        // In list order a's share is (4 - 2) * 3 = 6 with b still at base, then b's is 4 * (5 - 3)
        // = 8 with a already at current; together 14, the product's full change from 6 to 20.
        Map<String, Double> shares = Arithmetic.calculateArithmeticContributionsMultiplicative(Arrays.asList("a", "b"), base, current);
        assertEquals(6.0, shares.get("a"), 1e-12);
        assertEquals(8.0, shares.get("b"), 1e-12);
    }

    @Test
    void lmdiRescalesSharesToTheParentChange() {
        // child c has no current value, so it gets 0 and the other two are scaled up to the whole change
        Map<String, Double> base = new HashMap<>(Map.of("a", 10.0, "b", 10.0, "c", 2.0));
        Map<String, Double> current = new HashMap<>(Map.of("a", 11.0, "b", 11.0));
        // The parent moves from 100 to 150; a and b change identically (10 to 11), so they split
        // the 50 evenly at 25 each.
        Map<String, Double> shares = LMDI.calculateLMDIContributions(100.0, 150.0, Arrays.asList("a", "b", "c"), base, current);
        assertEquals(0.0, shares.get("c"), 1e-12);
        assertEquals(25.0, shares.get("a"), 1e-9);
        assertEquals(50.0, shares.get("a") + shares.get("b"), 1e-9);
    }
}
