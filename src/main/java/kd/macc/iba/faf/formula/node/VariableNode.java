/*
 * Variable node: a name in the formula, which is an index number.
 */
package kd.macc.iba.faf.formula.node;

import kd.macc.iba.faf.formula.visitor.ExpressionVisitor;

/**
 * 表示表达式中的变量（指标编码）。
 */
public class VariableNode implements ExpressionNode {

    private final String name;

    public VariableNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
