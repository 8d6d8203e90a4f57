/*
 * Gathers the inputs of one index attribution calculation. These are the index being processed and
 * its budget counterpart, the statistic and specified dimension fields, and the
 * organisation/period/other-dimension groups. They also include the formula value trees, every
 * index they use keyed by id, and each index's current and base values per group. Most collections
 * are final and have no setters, so callers fill them through the getters and every reader shares
 * the same instances.
 */
package kd.macc.iba.attribution.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.macc.iba.attribution.index.model.FasIndexValue;
import kd.macc.iba.attribution.index.model.TopValueTreeNode;
import kd.macc.iba.model.index.FasIndex;

/**
 * <pre>
 * 归因指标计算参数对象
 * </pre>
 */
public class AttributionIndexParam {
    /**
     * 所属智能体的指定指标ID
     */
    private Long agentIndexId;
    /**
     * 当前处理的指标
     */
    private FasIndex fasIndex;

    /**
     * 指定指标对应的预算指标
     */
    private FasIndex budgetFasIndex;

    /**
     * 统计维度字段ID列表
     */
    private final List<String> statisticDims = new ArrayList<>(1);
    /**
     * 指定维度字段ID列表
     */
    private final List<String> specifyDims = new ArrayList<>(1);

    /**
     * 统计和指定维度多值转名称列表
     */
    private List<List<DimMultiValueName>> dimMultiValueNames;
    /**
     * 组织期段组态集合
     */
    private final List<OrgPeriodOtherGroup> orgPeriodOtherGroups = new ArrayList<>(10);

    /**
     * 所有的成核公式价值树列表
     */
    private final List<TopValueTreeNode> valueTreeNodes = new ArrayList<>(8);

    /**
     * 所有计算中使用到的指标引用,key为指标ID
     */
    private final Map<Long, FasIndex> usedFasIndexMap = new HashMap<>();

    /**
     * 指标在期间的值（当期和基期）
     * Key-> 指标ID
     * Value-> 分组维度值
     * Value<Key> -> (组织，期段，其他维度)组合
     * Value<Value> -> 指标值对象
     */
    private final Map<Long, Map<OrgPeriodOtherGroup, FasIndexValue>> fasIndexDimGroupValues = new HashMap<>(16);

    public Long getAgentIndexId() {
        return agentIndexId;
    }

    public void setAgentIndexId(Long agentIndexId) {
        this.agentIndexId = agentIndexId;
    }

    public FasIndex getFasIndex() {
        return fasIndex;
    }

    public void setFasIndex(FasIndex fasIndex) {
        this.fasIndex = fasIndex;
    }

    public FasIndex getBudgetFasIndex() {
        return budgetFasIndex;
    }

    public void setBudgetFasIndex(FasIndex budgetFasIndex) {
        this.budgetFasIndex = budgetFasIndex;
    }

    public List<String> getStatisticDims() {
        return statisticDims;
    }

    public List<String> getSpecifyDims() {
        return specifyDims;
    }

    public List<List<DimMultiValueName>> getDimMultiValueNames() {
        // Unlike the final collections, this list can be replaced through the setter. It is
        // created on first read when null.
        if (this.dimMultiValueNames == null) {
            this.dimMultiValueNames = new ArrayList<>();
        }
        return dimMultiValueNames;
    }

    public void setDimMultiValueNames(List<List<DimMultiValueName>> dimMultiValueNames) {
        this.dimMultiValueNames = dimMultiValueNames;
    }

    /**
     * Returns the orgPeriodOtherGroups field itself, so additions made through the returned list
     * show up in this object.
     */
    public List<OrgPeriodOtherGroup> getOrgPeriodGroups() {
        return orgPeriodOtherGroups;
    }

    public List<TopValueTreeNode> getValueTreeNodes() {
        return valueTreeNodes;
    }

    public Map<Long, FasIndex> getUsedFasIndexMap() {
        return usedFasIndexMap;
    }

    /**
     * Lookups go by index id first, then by group. Because the inner maps are keyed on
     * OrgPeriodOtherGroup, they depend on that class's equals and hashCode.
     */
    public Map<Long, Map<OrgPeriodOtherGroup, FasIndexValue>> getFasIndexDimGroupValues() {
        return fasIndexDimGroupValues;
    }
}
