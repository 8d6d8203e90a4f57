/*
 * For one index id, selects from a value tree schema the formula nodes whose subtree contains that
 * index. It then reports every index id those formulas use and which ids appear as divisors. The
 * node list is computed once in the constructor from the schema and the id, so both query methods
 * work on that snapshot.
 */
package kd.macc.iba.attribution.index.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.macc.iba.valuetree.expression.BinaryOperation;
import kd.macc.iba.valuetree.expression.Index;
import kd.macc.iba.valuetree.expression.Operator;
import kd.macc.iba.valuetree.model.ValueTreeNode;
import kd.macc.iba.valuetree.model.ValueTreeSchema;

/**
 * 顶层价值树节点对象描述
 */
public class TopValueTreeNode {


    /**
     * 总指标成核公式价值树
     */
    private ValueTreeSchema schema;

    /**
     * 指定的指标ID
     */
    private Long fasIndexId;


    /**
     * 包含指定指标的成核公式节点列表
     */
    private List<ValueTreeNode> nodes;

    public TopValueTreeNode(ValueTreeSchema schema, Long fasIndexId) {
        this.schema = schema;
        this.fasIndexId = fasIndexId;
        // The nodes are derived only here. Calling setSchema or setFasIndexId later does not
        // rebuild them.
        this.nodes = initNodes();
    }

    /**
     * 初始化指定的成核公式节点列表
     *
     * @return 成核公式节点列表
     */
    private List<ValueTreeNode> initNodes() {
        // Keeps only nodes that have children and whose parsed expression yields at least one
        // operation. Leaf cards and nodes without a formula are dropped.
        return this.schema.searchSubtreeByIndexId(this.fasIndexId)
                .stream().filter(node -> !CollectionUtils.isEmpty(node.getChildren()))
                .filter(node -> !node.recursiveParseExpression().isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * 获取当前成核公式节点列表的其所有子节点包含的成核指标ID列表（含重复）
     *
     * @return 成核指标ID列表（含重复）
     */
    public List<Long> getAllFasIndexIds() {
        List<Long> fasIndexIds = new ArrayList<>(16);
        for (ValueTreeNode node : this.nodes) {
            // Every subtree node id must parse as a long. Ids from overlapping subtrees are
            // appended again, so an index used by two formulas appears twice.
            fasIndexIds.addAll(node.recursiveFindSubtreeNodeIds().stream().map(Long::parseLong).collect(Collectors.toList()));
        }
        return fasIndexIds;
    }

    /**
     * 获取当前公式节点列表的所有公式中，所有除法操作指标为分母对应的指标ID列表（含重复）
     *
     * @return 作为分母的指标ID列表（含重复）
     */
    public List<Long> getDenominatorFasIndexIds() {
        List<Long> fasIndexIds = new ArrayList<>(16);
        for (ValueTreeNode node : this.nodes) {
            List<BinaryOperation> operations = node.recursiveParseExpression();
            if (CollectionUtils.isEmpty(operations)) {
                continue;
            }
            operations.forEach(operation -> {
                // Only a direct index on the right of a division counts. For a / b the id of b is
                // added; any other kind of right operand is skipped.
                if (Operator.DIVIDE == operation.getOperator() && operation.getRight() instanceof Index) {
                    fasIndexIds.add(Long.parseLong(((Index) operation.getRight()).getId()));
                }
            });
        }
        return fasIndexIds;
    }

    public ValueTreeSchema getSchema() {
        return schema;
    }

    public void setSchema(ValueTreeSchema schema) {
        this.schema = schema;
    }

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public List<ValueTreeNode> getNodes() {
        if (nodes == null) {
            nodes = new ArrayList<>(4);
        }
        return nodes;
    }

    public void setNodes(List<ValueTreeNode> nodes) {
        this.nodes = nodes;
    }
}
