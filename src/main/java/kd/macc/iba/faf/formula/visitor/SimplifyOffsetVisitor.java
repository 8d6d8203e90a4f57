/*
 * Rewrites offset calls so that the offset is pushed down through binary operators onto their
 * operands, and two directly nested offset calls are merged into one with the summed shift. The
 * second argument of each offset must be a constant holding an integer value. Other function calls
 * are rebuilt with visited arguments, while constants and variables pass through. Errors are
 * raised as LogicErrorException with a span computed by the two private helpers.
 */
package kd.macc.iba.faf.formula.visitor;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.macc.iba.faf.formula.exception.LogicErrorException;
import kd.macc.iba.faf.formula.node.ConstantNode;
import kd.macc.iba.faf.formula.node.ExpressionNode;
import kd.macc.iba.faf.formula.node.FunctionNode;
import kd.macc.iba.faf.formula.node.OperatorNode;
import kd.macc.iba.faf.formula.node.VariableNode;

/**
 * 用于简化表达式中的offset函数调用，使其只出现在表达式的最内层的访问者实现。
 */
public class SimplifyOffsetVisitor implements ExpressionVisitor<ExpressionNode> {
    private int getFunctionErrorStart(FunctionNode node) {
        if (node.getArguments().isEmpty()) {
            return 0;
        }

        // With no arguments the start is 0; otherwise it is the position of the function name
        // inside the first argument's text, or -1 when the name does not occur there.
        return node.getArguments().get(0).toString().indexOf(node.getFunctionName());
    }

    private int getFunctionErrorEnd(FunctionNode node) {
        if (node.getArguments().isEmpty()) {
            return 0;
        }

        String funcStr = node.toString();
        // The end is the start plus the length of the whole call's string form.
        return getFunctionErrorStart(node) + funcStr.length();
    }
    
    /**
     * 访问常量节点并返回常量节点本身
     * @param node 常量节点
     * @return 常量节点本身
     */
    @Override
    public ExpressionNode visit(ConstantNode node) {
        // 不需要处理常量节点
        return node;
    }

    /**
     * 访问变量节点并返回变量节点本身
     * @param node 变量节点
     * @return 变量节点本身
     */
    @Override
    public ExpressionNode visit(VariableNode node) {
        // 不需要处理变量节点
        return node;
    }

    /**
     * 访问运算符节点并返回新的运算符节点
     * @param node 运算符节点
     * @return 新的运算符节点
     */
    @Override
    public ExpressionNode visit(OperatorNode node) {
        ExpressionNode newLeft = node.getLeft().accept(this);
        ExpressionNode newRight = node.getRight().accept(this);
        return new OperatorNode(node.getOperator(), newLeft, newRight);
    }

    /**
     * 访问offset函数节点并返回简化后的函数节点
     * @param node 函数节点
     * @return 简化后的函数节点
     */
    @Override
    public ExpressionNode visit(FunctionNode node) {
        if (node.getFunctionName().equals("offset")) {
            try {
                ExpressionNode innerNode = node.getArguments().get(0);
                BigDecimal offset = ((ConstantNode) node.getArguments().get(1)).getValue();
                // stripTrailingZeros drops scale that carries no fraction. So 2.0 passes with
                // scale 0, 1.5 keeps scale 1 and is rejected, and 100 becomes 1E+2 with a negative
                // scale and passes.
                if (offset.stripTrailingZeros().scale() > 0) {
                    throw new LogicErrorException(getFunctionErrorStart(node), getFunctionErrorEnd(node), "The second argument of offset function must be an integer.");
                }

                // intValueExact throws ArithmeticException for values outside the int range, which
                // the catch below turns into an invalid-offset error.
                int offsetInt = offset.intValueExact();
                if (innerNode instanceof FunctionNode && ((FunctionNode) innerNode).getFunctionName().equals("offset")) {
                    FunctionNode innerOffset = (FunctionNode) innerNode;
                    if (innerOffset.getArguments().size() != 2) {
                        throw new LogicErrorException(0, 0, "offset function requires exactly two arguments.");
                    }
                    ExpressionNode innerInnerNode = innerOffset.getArguments().get(0);
                    BigDecimal innerOffsetValue = ((ConstantNode) innerOffset.getArguments().get(1)).getValue();

                    if (innerOffsetValue.stripTrailingZeros().scale() > 0) {
                        throw new LogicErrorException(getFunctionErrorStart(innerOffset), getFunctionErrorEnd(innerOffset), "The second argument of offset function must be an integer.");
                    }

                    int innerOffsetInt = innerOffsetValue.intValueExact();
                    // offset(offset(X, 1), 2) becomes offset(X, 3). The merged call is then
                    // visited again, so deeper layers and operators are simplified as well.
                    int totalOffset = offsetInt + innerOffsetInt;
                    return new FunctionNode("offset", Arrays.asList(innerInnerNode, new ConstantNode(new BigDecimal(totalOffset)))).accept(this);
                } else if (innerNode instanceof OperatorNode) {
                    OperatorNode operatorNode = (OperatorNode) innerNode;
                    ExpressionNode left = operatorNode.getLeft();
                    ExpressionNode right = operatorNode.getRight();
                    // 对子表达式应用offset
                    ExpressionNode newLeft = new FunctionNode("offset", Arrays.asList(left, new ConstantNode(new BigDecimal(offsetInt)))).accept(this);
                    ExpressionNode newRight = new FunctionNode("offset", Arrays.asList(right, new ConstantNode(new BigDecimal(offsetInt)))).accept(this);
                    return new OperatorNode(operatorNode.getOperator(), newLeft, newRight);
                } else {
                    return new FunctionNode("offset", Arrays.asList(innerNode.accept(this), new ConstantNode(new BigDecimal(offsetInt))));
                }
            } catch (ArithmeticException | ClassCastException | IndexOutOfBoundsException e) {
                int start = getFunctionErrorStart(node);
                int end = getFunctionErrorEnd(node);
                throw new LogicErrorException(start, end, "Invalid offset value: " + e.getMessage());
            }
        }

        List<ExpressionNode> newArgs = node.getArguments().stream()
                .map(t -> t.accept(this))
                .collect(Collectors.toList());
        return new FunctionNode(node.getFunctionName(), newArgs);
    }
}
