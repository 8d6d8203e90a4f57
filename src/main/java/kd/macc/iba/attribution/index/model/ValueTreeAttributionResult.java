/*
 * Attribution of one value tree scheme: the scheme, the formula node of the attributed index and, per
 * card of that node's subtree, its values and contribution.
 */
package kd.macc.iba.attribution.index.model;

import java.util.ArrayList;
import java.util.List;

import kd.macc.iba.valuetree.model.ValueTreeNode;

public class ValueTreeAttributionResult {

    /** 价值树方案ID */
    private Long schemaId;

    /** 价值树方案名称 */
    private String schemaName;

    /** 归因指标的成核公式节点 */
    private ValueTreeNode node;

    /** 节点归因数据 */
    private final List<ValueTreeNodeAttributionData> dataList = new ArrayList<>(8);

    public ValueTreeAttributionResult() {
    }

    public ValueTreeAttributionResult(Long schemaId, String schemaName, ValueTreeNode node) {
        this.schemaId = schemaId;
        this.schemaName = schemaName;
        this.node = node;
    }

    public Long getSchemaId() {
        return schemaId;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public ValueTreeNode getNode() {
        return node;
    }

    public List<ValueTreeNodeAttributionData> getDataList() {
        return dataList;
    }

    public void setSchemaId(Long schemaId) {
        this.schemaId = schemaId;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public void setNode(ValueTreeNode node) {
        this.node = node;
    }
}
