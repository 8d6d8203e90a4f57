/*
 * Holds the outcome of an attribution analysis, made of error messages plus dimension-level and
 * index-level difference results, and regroups those results by organisation and period.
 * groupByOrgPeriod walks both result lists and resolves each entry's AgentIndex through a
 * per-instance cache keyed by agent index ID. It then reads the org and period values from the
 * entry's dimension group and buckets the entry under an org_period key. The cache is the only
 * state shared between calls and fills lazily. The result-list getters create empty lists when
 * none was set, so grouping works on an empty result.
 */
package kd.macc.iba.attribution.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.macc.iba.attribution.dim.model.DimensionAttributionResult;
import kd.macc.iba.attribution.index.model.IndexAttributionResult;
import kd.macc.iba.diagnosis.msg.ErrorMessageMsg;
import kd.macc.iba.model.agent.AgentIndex;
import kd.macc.iba.model.anasystem.Dimension;

/**
 * @Description 归因分析的结果
 */
public class AttributionResult implements Serializable {

    private static final long serialVersionUID = 6166182152336274961L;

    /** 错误消息 */
    private List<ErrorMessageMsg> errorMsgList = new ArrayList<>(1);

    /** 维的差异计算结果 */
    private List<DimensionAttributionResult> dimAttributionResults;

    /** 版本指标计算差异结果 */
    private List<IndexAttributionResult> indexAttributionResults;

    /** 按Agent指标ID缓存的Agent指标对象 */
    private final Map<Long, AgentIndex> agentIndexMap = new HashMap<>(4);

    /**
     * 按组织和期间分组，每个组织+期间组合为一个组。
     */
    public List<AttributionGroupResult> groupByOrgPeriod() {
        // 以组织+期间作为Key值，进行分组。
        Map<String, AttributionGroupResult> groupMap = new HashMap<>(4);

        // 维度的差异计算结果，按分组结果的组织和期间维度值进行分组
        for (DimensionAttributionResult dimAttributionResult : this.getDimAttributionResults()) {
            DimensionGroupResult dimGroup = dimAttributionResult.getGroupResult();
            // computeIfAbsent builds each AgentIndex once per ID and reuses it for later entries
            // with the same ID; the org and period dimensions come from that index, not from the
            // entry itself.
            AgentIndex agentIndex = this.getAgentIndex(dimGroup.getAgentIndexId());
            Dimension orgDim = agentIndex.getOrgDim().getDimension();
            Dimension periodDim = agentIndex.getPeriodDim().getDimension();

            // A dimension absent from the group yields an empty string, so entries lacking an org
            // or period value still share a key such as "_" followed by the period.
            String orgId = this.getDimValue(orgDim, dimGroup.getDimGroups());
            String periodId = this.getDimValue(periodDim, dimGroup.getDimGroups());
            // Example: org value "100" and period value "7" give key "100_7"; the index loop below
            // builds keys the same way, so matching dimension and index entries end up in one
            // AttributionGroupResult.
            String groupKey = orgId + "_" + periodId;

            // 获取组织+期间对应的分组结果对象
            AttributionGroupResult groupResult = groupMap.computeIfAbsent(groupKey, k -> new AttributionGroupResult());
            groupResult.getDimensionAttributionResults().add(dimAttributionResult);
        }

        // 指标的差异计算结果，按分组结果的组织和期间维度值进行分组
        for (IndexAttributionResult indexAttributionResult : this.getIndexAttributionResults()) {
            DimensionGroupResult dimGroup = indexAttributionResult.getGroupResult();
            AgentIndex agentIndex = this.getAgentIndex(dimGroup.getAgentIndexId());
            Dimension orgDim = agentIndex.getOrgDim().getDimension();
            Dimension periodDim = agentIndex.getPeriodDim().getDimension();

            String orgId = this.getDimValue(orgDim, dimGroup.getDimGroups());
            String periodId = this.getDimValue(periodDim, dimGroup.getDimGroups());
            String groupKey = orgId + "_" + periodId;

            // 获取组织+期间对应的分组结果对象
            AttributionGroupResult groupResult = groupMap.computeIfAbsent(groupKey, k -> new AttributionGroupResult());
            groupResult.getIndexAttributionResults().add(indexAttributionResult);
        }

        // Group order follows HashMap iteration, not the order of the input lists.
        return new ArrayList<>(groupMap.values());
    }

    /** 是否有归因结果（错误消息或差异计算结果） */
    public boolean hasResult() {
        // Reads the fields directly rather than the lazy getters, so checking does not create
        // empty lists; null and empty lists both count as no result.
        return !CollectionUtils.isEmpty(this.errorMsgList)
                || !CollectionUtils.isEmpty(this.dimAttributionResults)
                || !CollectionUtils.isEmpty(this.indexAttributionResults);
    }

    /** 当前维在维值列表中的维值字符串，找不到时返回空串 */
    private String getDimValue(Dimension dimension, List<DimSingleValueName> dimValueNames) {
        if (CollectionUtils.isEmpty(dimValueNames)) {
            return "";
        }
        // Matches on dimension number; if several entries share it, the first wins, and its raw
        // value is turned into text by the dimension's own dimValueToString.
        return dimValueNames.stream().filter(dimValueName -> dimension.getNumber().equals(dimValueName.getDimNumber()))
                .findFirst()
                .map(dimValueName -> dimension.dimValueToString(dimValueName.getDimValue()))
                .orElse("");
    }

    /** 根据指标ID获取并缓存Agent指标对象 */
    private AgentIndex getAgentIndex(Long agentIndexId) {
        // AgentIndex::new receives the ID; the final map keeps every index built for this result
        // across calls.
        return this.agentIndexMap.computeIfAbsent(agentIndexId, AgentIndex::new);
    }

    public List<ErrorMessageMsg> getErrorMsgList() {
        // When the field was set to null, a new empty list is returned without being stored, so
        // items added to it are not kept.
        if (this.errorMsgList == null) {
            return new ArrayList<>(0);
        }
        return this.errorMsgList;
    }

    public void setErrorMsgList(List<ErrorMessageMsg> errorMsgList) {
        this.errorMsgList = errorMsgList;
    }

    public List<DimensionAttributionResult> getDimAttributionResults() {
        // The lazily created list is stored, so callers can add to the returned list directly.
        if (this.dimAttributionResults == null) {
            this.dimAttributionResults = new ArrayList<>(10);
        }
        return dimAttributionResults;
    }

    public void setDimAttributionResults(List<DimensionAttributionResult> dimAttributionResults) {
        this.dimAttributionResults = dimAttributionResults;
    }

    public List<IndexAttributionResult> getIndexAttributionResults() {
        if (this.indexAttributionResults == null) {
            this.indexAttributionResults = new ArrayList<>(10);
        }
        return indexAttributionResults;
    }

    public void setIndexAttributionResults(List<IndexAttributionResult> indexAttributionResults) {
        this.indexAttributionResults = indexAttributionResults;
    }
}
