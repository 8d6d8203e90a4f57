/*
 * Describes the group of dimension values behind one attribution result, together with the agent
 * index, analysis-model/accounting-system index and version index IDs it belongs to.
 * AttributionResult uses the agent index ID to look up a cached AgentIndex, and scans dimGroups
 * for the org and period values.
 */
package kd.macc.iba.attribution.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * @Description 维分组结果对象
 */
public class DimensionGroupResult implements Serializable {

    private static final long serialVersionUID = 3156574042257156590L;

    /**
     * Agent指标ID，用于从缓存中取得对应的AgentIndex对象
     */
    private Long agentIndexId;

    /**
     * 分析模型指标ID/核算系统指标ID
     */
    private Long fasIndexId;

    /**
     * 版本指标ID
     */
    private Long budgetIndexId;

    /** 维分组 */
    private List<DimSingleValueName> dimGroups;

    public Long getAgentIndexId() {
        return agentIndexId;
    }

    public void setAgentIndexId(Long agentIndexId) {
        this.agentIndexId = agentIndexId;
    }

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public Long getBudgetIndexId() {
        return budgetIndexId;
    }

    public void setBudgetIndexId(Long budgetIndexId) {
        this.budgetIndexId = budgetIndexId;
    }

    public List<DimSingleValueName> getDimGroups() {
        // The empty list is stored on first read, so this getter never returns null and callers
        // may add to it.
        if (this.dimGroups == null) {
            this.dimGroups = new ArrayList<>();
        }
        return dimGroups;
    }

    public void setDimGroups(List<DimSingleValueName> dimGroups) {
        this.dimGroups = dimGroups;
    }
}
