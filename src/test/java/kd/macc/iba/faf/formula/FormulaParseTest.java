/*
 * Checks the formula lexer and parser directly. It covers operator precedence and left grouping,
 * and the fewest parentheses the printed text needs. It also covers when a minus is a sign, and
 * which faults are syntax errors and which are logic errors. Finally it checks how offsets are
 * rewritten onto single indexes. pushDown chains the offset-simplifying and offset-splitting
 * visitors in a composite visitor, and prints the result.
 */
package kd.macc.iba.faf.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.macc.iba.faf.formula.exception.LogicErrorException;
import kd.macc.iba.faf.formula.exception.SyntaxErrorException;
import kd.macc.iba.faf.formula.node.ConstantNode;
import kd.macc.iba.faf.formula.node.ExpressionNode;
import kd.macc.iba.faf.formula.node.FunctionNode;
import kd.macc.iba.faf.formula.node.OperatorNode;
import kd.macc.iba.faf.formula.parse.Lexer;
import kd.macc.iba.faf.formula.parse.Parser;
import kd.macc.iba.faf.formula.visitor.CompositeVisitor;
import kd.macc.iba.faf.formula.visitor.SimplifyOffsetVisitor;
import kd.macc.iba.faf.formula.visitor.SplitOffsetVisitor;

class FormulaParseTest {

    private static ExpressionNode parse(String formula) {
        return new Parser(new Lexer(formula)).parse();
    }

    /** The offset steps of FormulaEngine.simplyExpression, without the composite expansion. */
    private static String pushDown(String formula) {
        // No composite map is involved, so only the offset rewrites change the tree.
        return parse(formula).accept(new CompositeVisitor()
                .addVisitor(new SimplifyOffsetVisitor())
                .addVisitor(new SplitOffsetVisitor())).toString();
    }

    @Test
    void multiplicationBindsTighterAndEqualLevelsGroupLeft() {
        // Parsed as (a + (b * c)) - d: the root is the minus, its left side is the sum, and the
        // sum's right side is the product.
        OperatorNode root = (OperatorNode) parse("a+b*c-d");
        assertEquals("-", root.getOperator());
        OperatorNode sum = (OperatorNode) root.getLeft();
        assertEquals("+", sum.getOperator());
        assertEquals("*", ((OperatorNode) sum.getRight()).getOperator());

        // the text keeps exactly the parentheses the tree needs
        assertEquals("(a + b) * c", parse("(a+b)*c").toString());
        // Parentheses are kept on the right operand of a subtraction, because a - (b - c) differs
        // from a - b - c; on the left side they are dropped.
        assertEquals("a - (b - c)", parse("a-(b-c)").toString());
        assertEquals("a - b - c", parse("(a-b)-c").toString());
        // Surrounding spaces are ignored, and arguments are printed separated by a comma and one
        // space.
        assertEquals("power(x1 / 2, 3)", parse(" power( x1/2 ,3 ) ").toString());
    }

    @Test
    void minusAfterACommaIsASignElsewhereASubtraction() {
        FunctionNode offset = (FunctionNode) parse("offset(a, -2)");
        // After a comma, "-2" is read as one negative constant.
        assertEquals(new BigDecimal("-2"), ((ConstantNode) offset.getArguments().get(1)).getValue());
        // After an operand, the same text is read as the subtraction a - 2.
        assertEquals("-", ((OperatorNode) parse("a -2")).getOperator());
    }

    @Test
    void brokenTextIsASyntaxError() {
        assertThrows(SyntaxErrorException.class, () -> parse("a +"));
        assertThrows(SyntaxErrorException.class, () -> parse("(a + b"));
        assertThrows(SyntaxErrorException.class, () -> parse("a b"));
        // Empty text has no expression at all, so it is a syntax error as well.
        assertThrows(SyntaxErrorException.class, () -> parse(""));
        SyntaxErrorException e = assertThrows(SyntaxErrorException.class, () -> parse("a $ b"));
        // 2 is the zero-based position of '$' in "a $ b".
        assertEquals(2, e.getStartPosition());
        // an unknown function is a logic error, not a syntax one
        assertThrows(LogicErrorException.class, () -> parse("sum(a)"));
    }

    @Test
    void offsetIsPushedDownToTheIndexesAndNestedShiftsAdd() {
        // The outer shift of 2 is copied onto each index. Inside it, b already carries 1, so its
        // shifts add up to 1 + 2 = 3.
        assertEquals("offset(a, 2) + offset(b, 3) * offset(c, 2)", pushDown("offset(a + offset(b, 1) * c, 2)"));
        // Nested shifts add up: 1 + (-3) = -2.
        assertEquals("offset(a, -2)", pushDown("offset(offset(a, 1), -3)"));
        assertEquals("offset(a, 1) - offset(b, 1) / 4", pushDown("offset(a - b / 4, 1)"));
        // an offset of a constant is the constant
        assertEquals("a + 5", pushDown("a + offset(5, 1)"));
        // After splitting, the parentheses stay, because the sum must still be formed before the
        // product.
        assertEquals("(offset(a, 1) + offset(b, 1)) * offset(c, 1)", pushDown("offset((a + b) * c, 1)"));
    }

    @Test
    void offsetNeedsAnIntegerShift() {
        // A fractional shift and a shift given as a name are both refused, while 2.0 is accepted
        // as the whole number 2.
        assertThrows(LogicErrorException.class, () -> pushDown("offset(a, 1.5)"));
        assertThrows(LogicErrorException.class, () -> pushDown("offset(a, b)"));
        assertEquals("offset(a, 2)", pushDown("offset(a, 2.0)"));
    }
}
