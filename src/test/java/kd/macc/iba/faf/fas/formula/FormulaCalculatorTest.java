/*
 * Drives the FAS formula grammar directly. The token manager splits a formula into token images,
 * and the parser consumes one expression and reports how many tokens it used. When the parsed
 * count equals the token count, the whole formula was read.
 */
package kd.macc.iba.faf.fas.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FormulaCalculatorTest {

    /** The token loop of FormulaCalculatorHelper.resolveFormulaAsTokenList. */
    private static List<String> tokens(String formula) {
        FormulaCalculatorTokenManager manager =
                new FormulaCalculatorTokenManager(new SimpleCharStream(new StringReader(formula), 1, 1));
        List<String> images = new ArrayList<>();
        Token token;
        // Kind 0 marks the end of input and ends the loop; that final token is not added.
        while ((token = manager.getNextToken()).kind != 0) {
            images.add(token.image);
        }
        return images;
    }

    /** Tokens the parser consumed, the count FormulaCalculatorHelper compares with the token list. */
    private static int parsed(String formula) throws ParseException {
        FormulaCalculator calculator = new FormulaCalculator(new StringReader(formula));
        calculator.expression();
        // getJj_gen reports how far the parser got through the tokens after one expression.
        return calculator.getJj_gen();
    }

    @Test
    void splitsFormulaIntoTokens() {
        // Spaces are dropped. Chinese characters, digits and the underscore stay together as one
        // name. The minus sign before 2 is a token of its own.
        assertEquals(List.of("offset", "(", "营收_1", ",", "-", "2", ")", "*", "0.5"),
                tokens(" offset(营收_1,-2) *0.5"));
        // '$' is not part of the grammar, so the token manager throws an error rather than a
        // ParseException.
        assertThrows(TokenMgrError.class, () -> tokens("a $ b"));
    }

    @Test
    void parsesWholeFormulaOrStopsEarly() throws ParseException {
        String formula = "-(a + offset(b, -1)) * power(c, 2) / 3";
        // The counts are equal only when every token, up to the last "3", was consumed.
        assertEquals(tokens(formula).size(), parsed(formula));
        // trailing text is left unparsed, so fewer tokens are consumed than the formula has
        assertEquals(1, parsed("a b"));
        // A missing operand and an unclosed call both fail with a ParseException, not with a short
        // count.
        assertThrows(ParseException.class, () -> parsed("a +"));
        assertThrows(ParseException.class, () -> parsed("offset(a, 1"));
    }
}
