/*
 * Common interface of syntax-tree nodes, covering visitor dispatch, text rendering and filtered
 * node collection.
 */
package kd.macc.iba.faf.formula.node;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import kd.macc.iba.faf.formula.visitor.ExpressionVisitor;

/**
 * 表达式的抽象语法树接口。
 */
public interface ExpressionNode {
    <T> T accept(ExpressionVisitor<T> visitor);

    String toString();

    /**
     * Default for nodes without children: the set holds this node only if the filter accepts it;
     * FunctionNode overrides this to add matches from its arguments.
     */
    default Set<ExpressionNode> getNodesByFilter(Predicate<ExpressionNode> filter) {
        Set<ExpressionNode> set = new HashSet<>(16);
        if (filter.test(this)) {
            set.add(this);
        }
        return set;
    }


}
