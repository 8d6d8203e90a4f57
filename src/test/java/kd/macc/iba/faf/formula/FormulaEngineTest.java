/*
 * Checks the formula engine on the FAS test indexes. Composite indexes are expanded down to base
 * indexes, an offset on a composite is applied to each base index, and a broken formula gives "0".
 * It also uses the FAS calculator helper to evaluate formulas, test the offset range and translate
 * index numbers to names. Finally it checks that a cycle of composites is refused, both by the
 * expansion visitor and when stored indexes are loaded.
 */
package kd.macc.iba.faf.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.fas.FAFFormulaCalculationDataHelper;
import kd.macc.iba.faf.fas.FasTestData;
import kd.macc.iba.faf.fas.formula.FormulaCalculatorHelper;
import kd.macc.iba.faf.fas.formula.ParseException;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFCompositeIndex;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.formula.exception.LogicErrorException;
import kd.macc.iba.faf.formula.parse.Lexer;
import kd.macc.iba.faf.formula.parse.Parser;
import kd.macc.iba.faf.formula.visitor.ExpandCompositeIndicesVisitor;

/**
 * Job 3.1 on the indexes of FasTestData: MARGIN = PROFIT / REV, PROFIT = REV - COST.
 */
class FormulaEngineTest {

    @Test
    void compositesExpandedAndOffsetsPushedDown() throws ParseException {
        FasTestData.load(false);
        // Loads index set 304 from the test data and collects all its indexes by number, for use
        // by parseExpression.
        Map<String, FAFIndex> indexes = FAFIndexDynamicObject.create(304L).getRoot().getAllIndexMap();
        assertEquals("(REV - COST) / REV", FormulaEngine.parseExpression("MARGIN", indexes));
        // MARGIN expands through PROFIT to REV and COST, and the -12 shift is copied onto every
        // base index it reaches.
        assertEquals("(offset(REV, -12) - offset(COST, -12)) / offset(REV, -12)",
                FormulaEngine.parseExpression("offset(MARGIN, -12)", indexes));
        // This variant takes an id instead of an index map and returns a node; its text is the
        // same expansion.
        assertEquals("(REV - COST) / REV", FormulaEngine.recurseParseToBase("MARGIN", 10L).toString());
        // a broken formula answers zero
        assertEquals("0", FormulaEngine.parseExpression("REV * (COST", indexes));
        // the FAS grammar: evaluation, the offset range, numbers translated to names
        assertEquals(0, new BigDecimal("5").compareTo(
                FormulaCalculatorHelper.calculate("REV * 2 - COST", Map.of("REV", new BigDecimal("3"), "COST", BigDecimal.ONE))));
        // A shift of 30 lies outside the range the calculator accepts.
        assertThrows(ParseException.class, () -> FormulaCalculatorHelper.tryCalculate("offset(REV, 30)"));
        // The index numbers REV and COST are replaced by their names, and a space is placed around
        // the operator.
        assertEquals("收入 - 成本", FAFFormulaCalculationDataHelper.translateFormulaExpression("REV-COST", 10L));
    }

    @Test
    void cyclicCompositesRefused() {
        Map<String, FAFIndex> indexes = new HashMap<>();
        // Builds the cycle A -> B -> C -> A in memory, with no stored data.
        for (String[] composite : new String[][]{{"A", "B + 1"}, {"B", "C * 2"}, {"C", "A - 1"}}) {
            FAFCompositeIndex index = new FAFCompositeIndex(null, composite[0]);
            index.setIndexformula(composite[1]);
            indexes.put(composite[0], index);
        }
        ExpandCompositeIndicesVisitor visitor = new ExpandCompositeIndicesVisitor(indexes);
        // Expanding B leads through C and A back to B; the visitor notices the repeat and throws a
        // logic error.
        assertThrows(LogicErrorException.class, () -> new Parser(new Lexer("B + A")).parse().accept(visitor));
        // a cycle among the stored indexes is refused when the index is built
        FasTestData.load(false);
        // Stored index set 307 holds the composites that depend on each other, and building it
        // fails with a message naming the composite on the cycle.
        KDBizException e = assertThrows(KDBizException.class, () -> FAFIndexDynamicObject.create(307L));
        assertEquals("复合指标“循环A”存在循环依赖。", e.getMessage());
    }
}
