/*
 * Function-call node holding a name, its argument nodes and the handler looked up by that name at
 * construction. Rendering goes through the handler, and filtering recurses into the arguments.
 */
package kd.macc.iba.faf.formula.node;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.macc.iba.faf.formula.FunctionRegistry;
import kd.macc.iba.faf.formula.function.FunctionHandler;
import kd.macc.iba.faf.formula.visitor.ExpressionVisitor;

/**
 * 表示表达式中的函数调用。
 */
public class FunctionNode implements ExpressionNode {

    private String functionName;
    private List<ExpressionNode> arguments;
    /**
     * Resolved once in the constructor, so setArguments replaces the arguments but never the
     * handler.
     */
    private FunctionHandler handler; // 引入处理器字段

    public FunctionNode(String functionName, List<ExpressionNode> arguments) {
        this.functionName = functionName;
        // The list is kept by reference, so later changes to the caller's list show up in this
        // node.
        this.arguments = arguments;
        // 通过函数名获取相应的处理器
        this.handler = FunctionRegistry.getHandler(functionName);
    }

    public String getFunctionName() {
        return functionName;
    }

    public List<ExpressionNode> getArguments() {
        return arguments;
    }

    public void setArguments(List<ExpressionNode> arguments) {
        this.arguments = arguments;
    }

    public FunctionHandler getHandler() {
        return handler;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * The text is whatever the handler builds; for offset it may merge nested calls or reduce to a
     * bare constant.
     */
    @Override
    public String toString() {
        // 使用处理器进行字符串表示
        return handler.toString(arguments);
    }

    @Override
    public Set<ExpressionNode> getNodesByFilter(Predicate<ExpressionNode> filter) {
        Set<ExpressionNode> set = ExpressionNode.super.getNodesByFilter(filter);
        // Pre-order collection: this node first, then each argument's matches recursively; a null
        // argument list leaves only this node's own result.
        Optional.ofNullable(arguments).ifPresent(t -> t.stream()
                .flatMap(w -> w.getNodesByFilter(filter).stream()).forEach(set::add));
        return set;
    }
}
