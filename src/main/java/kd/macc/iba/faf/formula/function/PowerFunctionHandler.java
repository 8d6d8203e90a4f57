/*
 * Renders a power call as power(base, exponent) from the arguments' own string forms, after
 * checking for two arguments and, when the exponent is a literal, that it is integral.
 */
package kd.macc.iba.faf.formula.function;

import java.math.BigDecimal;
import java.util.List;

import kd.macc.iba.faf.formula.exception.LogicErrorException;
import kd.macc.iba.faf.formula.node.ConstantNode;
import kd.macc.iba.faf.formula.node.ExpressionNode;

/**
 * 'power' 函数的处理器。
 */
public class PowerFunctionHandler implements FunctionHandler {

    @Override
    public String toString(List<ExpressionNode> arguments) {
        if (arguments.size() != 2) {
            throw new LogicErrorException(0, 0, "pow function requires exactly two arguments.");
        }

        ExpressionNode base = arguments.get(0);
        ExpressionNode exponentNode = arguments.get(1);

        // 验证第二个参数是否为整数常量
        if (exponentNode instanceof ConstantNode) {
            BigDecimal exponentValue = ((ConstantNode) exponentNode).getValue();
            if (exponentValue.stripTrailingZeros().scale() > 0) {
                // 如果有小数部分，则不是整数
                throw new LogicErrorException(0, 0, "The second argument of pow function must be an integer.");
            }
        }

        // The output always puts a comma and one space between the arguments, whatever spacing the
        // input had.
        StringBuilder sb = new StringBuilder();
        sb.append("power(");
        sb.append(base.toString());
        sb.append(", ");
        sb.append(exponentNode.toString());
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String getFunctionName() {
        return "power";
    }
}
