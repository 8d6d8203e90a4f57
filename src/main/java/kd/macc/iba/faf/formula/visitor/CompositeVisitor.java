/*
 * Chains several node-rewriting visitors into one: each visit method gives the incoming node to
 * the registered visitors in the order they were added, feeds each visitor the node the previous
 * one returned, and returns the last result. The composite does not walk child nodes itself, so
 * each member visitor handles its own traversal.
 */
package kd.macc.iba.faf.formula.visitor;

import java.util.ArrayList;
import java.util.List;

import kd.macc.iba.faf.formula.node.ConstantNode;
import kd.macc.iba.faf.formula.node.ExpressionNode;
import kd.macc.iba.faf.formula.node.FunctionNode;
import kd.macc.iba.faf.formula.node.OperatorNode;
import kd.macc.iba.faf.formula.node.VariableNode;

/**
 * 用于将多个表达式访问者组合成一个访问者，并将其依次应用于表达式中
 */
public class CompositeVisitor implements ExpressionVisitor<ExpressionNode> {
    /**
     * Visitors are applied in the order they were registered; with an empty list every visit
     * returns the node unchanged.
     */
    private final List<ExpressionVisitor<ExpressionNode>> visitors = new ArrayList<>();

    /**
     * 将一个表达式访问者添加到组合访问者中
     * @param visitor 表达式访问者
     * @return 组合访问者
     */
    public CompositeVisitor addVisitor(ExpressionVisitor<ExpressionNode> visitor) {
        visitors.add(visitor);
        return this;
    }

    @Override
    public ExpressionNode visit(ConstantNode node) {
        ExpressionNode res = node;
        // 依次调用每个访问者的方法
        for (ExpressionVisitor<ExpressionNode> v : visitors) {
            // Calls accept on the current result rather than on the original node, so each visitor
            // works on the previous visitor's output.
            res = res.accept(v);
        }
        return res;
    }

    @Override
    public ExpressionNode visit(VariableNode node) {
        ExpressionNode res = node;
        // 依次调用每个访问者的方法
        for (ExpressionVisitor<ExpressionNode> v : visitors) {
            res = res.accept(v);
        }
        return res;
    }

    @Override
    public ExpressionNode visit(OperatorNode node) {
        ExpressionNode res = node;
        // 依次调用每个访问者的方法
        for (ExpressionVisitor<ExpressionNode> v : visitors) {
            res = res.accept(v);
        }
        return res;
    }

    @Override
    public ExpressionNode visit(FunctionNode node) {
        ExpressionNode res = node;
        // 依次调用每个访问者的方法
        for (ExpressionVisitor<ExpressionNode> v : visitors) {
            res = res.accept(v);
        }
        return res;
    }
}
