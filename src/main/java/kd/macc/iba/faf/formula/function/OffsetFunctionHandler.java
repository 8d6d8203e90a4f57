/*
 * Renders an offset call back to text after checking it, and collapses directly nested offset
 * calls into one call by summing their integer offsets.
 */
package kd.macc.iba.faf.formula.function;

import java.math.BigDecimal;
import java.util.List;

import kd.macc.iba.faf.formula.exception.LogicErrorException;
import kd.macc.iba.faf.formula.node.ConstantNode;
import kd.macc.iba.faf.formula.node.ExpressionNode;
import kd.macc.iba.faf.formula.node.FunctionNode;

/**
 * 'offset' 函数的处理器。
 */
public class OffsetFunctionHandler implements FunctionHandler {

    @Override
    public String toString(List<ExpressionNode> arguments) {
        // Any argument count other than two, or a non-integral offset, raises LogicErrorException.
        if (arguments.size() != 2) {
            throw new LogicErrorException(0, 0, "offset function requires exactly two arguments.");
        }

        ExpressionNode innerArg = arguments.get(0);
        ExpressionNode offsetNode = arguments.get(1);

        // 验证第二个参数是否为整数常量
        if (offsetNode instanceof ConstantNode) {
            BigDecimal offsetValue = ((ConstantNode) offsetNode).getValue();
            // stripTrailingZeros turns 2.0 into scale 0 and 100 into scale -2, so both are
            // accepted, while 2.5 keeps scale 1 and is rejected.
            if (offsetValue.stripTrailingZeros().scale() > 0) {
                // 如果有小数部分，则不是整数
                throw new LogicErrorException(0, 0, "The second argument of offset function must be an integer.");
            }
        }

        try {
            // 提取偏移量
            int totalOffset = ((ConstantNode) offsetNode).getValue().intValueExact();

            // 循环展开嵌套的 offset 表达式
            while (innerArg instanceof FunctionNode && ((FunctionNode) innerArg).getFunctionName().equals("offset")) {
                FunctionNode innerOffset = (FunctionNode) innerArg;
                if (innerOffset.getArguments().size() != 2) {
                    throw new LogicErrorException(0, 0, "offset function requires exactly two arguments.");
                }
                ExpressionNode innerOffsetNode = innerOffset.getArguments().get(1);
                BigDecimal innerOffsetValue = ((ConstantNode) innerOffsetNode).getValue();

                // 验证内层偏移量是否为整数常量
                if (innerOffsetValue.stripTrailingZeros().scale() > 0) {
                    // 如果有小数部分，则不是整数
                    throw new LogicErrorException(0, 0, "The second argument of offset function must be an integer.");
                }

                int innerOffsetValueInt = innerOffsetValue.intValueExact();
                totalOffset += innerOffsetValueInt;
                innerArg = innerOffset.getArguments().get(0);
            }

            // 重构为单一的 offset 函数
            return innerArg instanceof ConstantNode ? innerArg.toString() : "offset(" + innerArg.toString() + ", " + totalOffset + ")";
        } catch (ArithmeticException | ClassCastException e) {
            throw new LogicErrorException(0, 0, "Invalid offset value: " + e.getMessage());
        }
    }

    @Override
    public String getFunctionName() {
        return "offset";
    }
}
