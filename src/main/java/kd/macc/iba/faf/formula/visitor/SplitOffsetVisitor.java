/*
 * Distributes each offset call over the binary operator directly inside it, for any operator and
 * not only addition, and recurses into the operands. Unlike the simplifying visitor, it never
 * merges nested offset calls. The second argument must be a constant with an integer value, and
 * the error span is computed by the two private helpers in the same way.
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
 * 用于将多层offset分割成独立的单层offset的访问者实现。
 * 该访问者会遍历表达式树,识别offset函数,并根据以下规则重写多层offset表达式:
 * offset(expressionA + expressionB, expressionC) -> offset(expressionA, expressionC) + offset(expressionB, expressionC)
 */
public class SplitOffsetVisitor implements ExpressionVisitor<ExpressionNode> {
    private int getFunctionErrorStart(FunctionNode node) {
        if (node.getArguments().isEmpty()) {
            return 0;
        }

        // Returns 0 for a call with no arguments; otherwise it returns the index of the function
        // name within the first argument's text, or -1 if the name is absent.
        return node.getArguments().get(0).toString().indexOf(node.getFunctionName());
    }

    private int getFunctionErrorEnd(FunctionNode node) {
        if (node.getArguments().isEmpty()) {
            return 0;
        }

        String funcStr = node.toString();
        return getFunctionErrorStart(node) + funcStr.length();
    }

    @Override
    public ExpressionNode visit(ConstantNode node) {
        return node;
    }

    @Override
    public ExpressionNode visit(VariableNode node) {
        return node;
    }

    @Override
    public ExpressionNode visit(OperatorNode node) {
        ExpressionNode newLeft = node.getLeft().accept(this);
        ExpressionNode newRight = node.getRight().accept(this);
        return new OperatorNode(node.getOperator(), newLeft, newRight);
    }

    @Override
    public ExpressionNode visit(FunctionNode node) {
        if (node.getFunctionName().equals("offset")) {
            try {
                ExpressionNode innerNode = node.getArguments().get(0).accept(this);
                BigDecimal offset = ((ConstantNode) node.getArguments().get(1)).getValue();
                // Rejects a real fraction such as 2.5, while 3.00 strips to scale 0 and is
                // accepted.
                if (offset.stripTrailingZeros().scale() > 0) {
                    throw new LogicErrorException(getFunctionErrorStart(node), getFunctionErrorEnd(node), "The second argument of offset function must be an integer.");
                }

                int offsetInt = offset.intValueExact();
                if (innerNode instanceof OperatorNode) {
                    OperatorNode operatorNode = (OperatorNode) innerNode;
                    ExpressionNode left = operatorNode.getLeft();
                    ExpressionNode right = operatorNode.getRight();
                    // 分别对left和right应用offset
                    ExpressionNode leftOffset = new FunctionNode("offset", Arrays.asList(left, new ConstantNode(new BigDecimal(offsetInt)))).accept(this);
                    ExpressionNode rightOffset = new FunctionNode("offset", Arrays.asList(right, new ConstantNode(new BigDecimal(offsetInt)))).accept(this);
                    return new OperatorNode(operatorNode.getOperator(), leftOffset, rightOffset);
                } else {
                    // The branch is chosen on the argument after it is visited. So
                    // offset(offset(A + B, 1), 2) yields offset(offset(A, 1), 2) + offset(offset(B, 1), 2).
                    return new FunctionNode("offset", Arrays.asList(innerNode, new ConstantNode(new BigDecimal(offsetInt))));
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
