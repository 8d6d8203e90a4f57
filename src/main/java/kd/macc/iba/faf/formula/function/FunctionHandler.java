/*
 * Contract for per-function rendering: a FunctionNode keeps one handler and delegates its string
 * form, built from its argument nodes, to it.
 */
package kd.macc.iba.faf.formula.function;

import java.util.List;

import kd.macc.iba.faf.formula.node.ExpressionNode;

/**
 * 函数处理器接口。
 * 定义了处理不同类型函数（如 'offset', 'power'）的契约。
 * 每个实现类负责处理一个特定的函数逻辑。
 */
public interface FunctionHandler {

    String toString(List<ExpressionNode> arguments);

    String getFunctionName();
}
