/*
 * Binary operator node for +, -, * and /. The operands can be replaced, which FormulaEngine uses
 * to link resolved subtrees into the tree. The text puts one space around the operator and
 * parentheses only where the tree's grouping needs them, so it parses back to the same tree.
 */
package kd.macc.iba.faf.formula.node;

import java.util.Set;
import java.util.function.Predicate;

import kd.macc.iba.faf.formula.visitor.ExpressionVisitor;

/**
 * 表示表达式中的二元运算。
 */
public class OperatorNode implements ExpressionNode {

    private final String operator;
    private ExpressionNode left;
    private ExpressionNode right;

    public OperatorNode(String operator, ExpressionNode left, ExpressionNode right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public String getOperator() {
        return operator;
    }

    public ExpressionNode getLeft() {
        return left;
    }

    public void setLeft(ExpressionNode left) {
        this.left = left;
    }

    public ExpressionNode getRight() {
        return right;
    }

    public void setRight(ExpressionNode right) {
        this.right = right;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        // 左操作数优先级更低时加括号；右操作数优先级不高于本运算时加括号，如 a - (b - c)
        int precedence = precedence(operator);
        String leftText = left.toString();
        if (left instanceof OperatorNode && precedence(((OperatorNode) left).operator) < precedence) {
            leftText = "(" + leftText + ")";
        }
        String rightText = right.toString();
        if (right instanceof OperatorNode && precedence(((OperatorNode) right).operator) <= precedence) {
            rightText = "(" + rightText + ")";
        }
        return leftText + " " + operator + " " + rightText;
    }

    @Override
    public Set<ExpressionNode> getNodesByFilter(Predicate<ExpressionNode> filter) {
        // Pre-order like FunctionNode: this node first, then the matches of both operands.
        Set<ExpressionNode> set = ExpressionNode.super.getNodesByFilter(filter);
        set.addAll(left.getNodesByFilter(filter));
        set.addAll(right.getNodesByFilter(filter));
        return set;
    }

    private static int precedence(String operator) {
        return "*".equals(operator) || "/".equals(operator) ? 2 : 1;
    }
}
