/*
 * Replaces every variable that names a composite index in the supplied map with the parsed tree of
 * that index's formula, recursively, so composites nested inside a formula are expanded too. Other
 * variables and constants are kept as they are, and operator and function nodes are rebuilt around
 * their expanded children. A map of the names currently being expanded detects cyclic definitions.
 */
package kd.macc.iba.faf.formula.visitor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.macc.iba.faf.fas.index.model.FAFCompositeIndex;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.formula.exception.LogicErrorException;
import kd.macc.iba.faf.formula.exception.SyntaxErrorException;
import kd.macc.iba.faf.formula.node.ConstantNode;
import kd.macc.iba.faf.formula.node.ExpressionNode;
import kd.macc.iba.faf.formula.node.FunctionNode;
import kd.macc.iba.faf.formula.node.OperatorNode;
import kd.macc.iba.faf.formula.node.VariableNode;
import kd.macc.iba.faf.formula.parse.Lexer;
import kd.macc.iba.faf.formula.parse.Parser;

/**
 * 用于展开组合指标的指标公式的访问者实现。
 */
public class ExpandCompositeIndicesVisitor implements ExpressionVisitor<ExpressionNode> {
    private Map<String, FAFIndex> indexMap;
    /**
     * Holds only the names on the current expansion path, and entries are removed on the way back
     * out. The same composite may therefore appear several times side by side, as in A + A,
     * without being taken for a cycle.
     */
    private final ConcurrentHashMap<String, Boolean> expandingVariables = new ConcurrentHashMap<>();

    public ExpandCompositeIndicesVisitor(Map<String, FAFIndex> indexMap) {
        this.indexMap = indexMap;
    }

    public Map<String, FAFIndex> getIndexMap() {
        return indexMap;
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
     * 访问变量节点并返回展开后的节点
     * @param node 变量节点
     * @return 展开后的节点
     */
    @Override
    public ExpressionNode visit(VariableNode node) {
        String variableName = node.getName();
        if(indexMap.containsKey(variableName) && indexMap.get(variableName) instanceof FAFCompositeIndex){
            // 检查是否存在循环依赖
            if(expandingVariables.putIfAbsent(variableName,true) != null){
                throw new LogicErrorException(0,0,"Cyclic dependency detected for variable: " + variableName);
            }
            try{
                FAFCompositeIndex compositeIndex = (FAFCompositeIndex) indexMap.get(variableName);
                Lexer lexer = new Lexer(compositeIndex.getIndexformula());
                Parser parser = new Parser(lexer);
                // 解析组合指标的指标公式
                ExpressionNode expandedNode = parser.parse();
                // Visiting the parsed formula with this same visitor expands any composites nested
                // inside it.
                return expandedNode.accept(this);
            } catch (SyntaxErrorException e) {
                // Rethrown with the variable name prepended and the original positions kept. An
                // error two levels deep passes through both levels' catch blocks, so its message
                // carries both names. Cycle errors are not caught here and propagate unchanged.
                throw new SyntaxErrorException(e.getStartPosition(), e.getEndPosition(), "Error expanding composite index '" + variableName + "': " + e.getMessage());
            } finally{
                expandingVariables.remove(variableName);
            }
        }
        return node;
    }

    /**
     * 访问运算符节点并返回展开后的节点
     * @param node 运算符节点
     * @return 展开后的节点
     */
    @Override
    public ExpressionNode visit(OperatorNode node) {
        ExpressionNode newLeft = node.getLeft().accept(this);
        ExpressionNode newRight = node.getRight().accept(this);
        return new OperatorNode(node.getOperator(), newLeft, newRight);
    }

    /**
     * 访问函数节点并返回展开后的节点
     * @param node 函数节点
     * @return 展开后的节点
     */
    @Override
    public ExpressionNode visit(FunctionNode node) {
        List<ExpressionNode> newArgs = node.getArguments().stream()
                .map(t -> t.accept(this))
                .collect(Collectors.toList());
        return new FunctionNode(node.getFunctionName(), newArgs);
    }
}
