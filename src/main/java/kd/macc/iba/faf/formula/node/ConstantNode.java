/*
 * Numeric literal node. The value is kept as a BigDecimal so its exact digits and scale survive
 * for the integer checks of the offset and power handlers.
 */
package kd.macc.iba.faf.formula.node;

import java.math.BigDecimal;

import kd.macc.iba.faf.formula.visitor.ExpressionVisitor;

/**
 * 表示表达式中的常量。
 */
public class ConstantNode implements ExpressionNode {

    private final BigDecimal value;

    public ConstantNode(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Plain notation, so a value such as 1E+2 is written 100 and the text parses again.
     */
    @Override
    public String toString() {
        return value.toPlainString();
    }
}
