package kd.macc.iba.faf.formula.visitor;

import kd.macc.iba.faf.formula.node.ConstantNode;
import kd.macc.iba.faf.formula.node.FunctionNode;
import kd.macc.iba.faf.formula.node.OperatorNode;
import kd.macc.iba.faf.formula.node.VariableNode;

/**
 * 定义对表达式节点进行操作的访问者接口。
 *
 * @param <T> 访问者操作的结果的类型
 */
public interface ExpressionVisitor<T> {
    /**
     * 访问常量节点并返回结果。
     *
     * @param node 常量节点
     * @return 访问结果
     */
    T visit(ConstantNode node);

    /**
     * 访问变量节点并返回结果。
     *
     * @param node 变量节点
     * @return 访问结果
     */
    T visit(VariableNode node);

    /**
     * 访问运算符节点并返回结果。
     *
     * @param node 运算符节点
     * @return 访问结果
     */
    T visit(OperatorNode node);

    /**
     * 访问函数节点并返回结果。
     *
     * @param node 函数节点
     * @return 访问结果
     */
    T visit(FunctionNode node);
}
