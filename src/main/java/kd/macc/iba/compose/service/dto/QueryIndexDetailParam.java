/*
 * The query of an index's detail view: the agent index and its fact-table index, the org and period
 * member ids, filters of other dimensions (dimension number -> values) and whether the user set those
 * filters by hand (then other dimensions are not narrowed to their total values).
 */
package kd.macc.iba.compose.service.dto;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.iba.model.agent.AIDimension;
import kd.macc.iba.model.agent.AgentIndex;
import kd.macc.iba.model.index.FasIndex;

/**
 * Ids and flags serialize, while the loaded AgentIndex and FasIndex are transient and their
 * getters are excluded from JSON, so a deserialized copy reloads them on first use.
 */
public class QueryIndexDetailParam {

    private Long agentIndexId;

    private Long fasIndexId;

    private Long orgId;

    private Long periodId;

    private Map<String, Object[]> dimFilters;

    private boolean manualFilter;

    private transient AgentIndex agentIndex;

    private transient FasIndex fasIndex;

    public QueryIndexDetailParam() {
    }

    /**
     * Only the index ids and the filters map reference are taken from the base param; its org and
     * period numbers are dropped in favour of the given member ids, and manualFilter stays false.
     */
    public QueryIndexDetailParam(QueryIndexBaseParam baseParam, Long orgId, Long periodId) {
        this.agentIndexId = baseParam.getAgentIndexId();
        this.fasIndexId = baseParam.getFasIndexId();
        this.dimFilters = baseParam.getDimFilters();
        this.orgId = orgId;
        this.periodId = periodId;
    }

    /**
     * 校验参数并加载AI语义指标与指标
     */
    public void validate() {
        // All four ids are required; any null one stops the query with a localized KDBizException
        // before any index is loaded.
        if (agentIndexId == null || fasIndexId == null || orgId == null || periodId == null) {
            throw new KDBizException(ResManager.loadKDString("指标明细查询参数不合法。", "QueryIndexDetailParam_0", "macc-iba-business"));
        }
        // validate always loads both indexes again, replacing anything the lazy getters cached
        // earlier.
        this.agentIndex = new AgentIndex(agentIndexId);
        this.fasIndex = new FasIndex(fasIndexId);
    }

    /**
     * 其他维度的过滤：维度ID -> 维度值（AI语义指标没有的维度略过）
     */
    @JSONField(serialize = false)
    public Map<Long, Object[]> getInnerDimFilters() {
        // A null filter map gives null, while an empty map gives an empty map, so callers can tell
        // "no filters given" from "none matched".
        if (dimFilters == null) {
            return null;
        }
        // Filter keys are dimension numbers matched against the agent index's AI dimensions; this
        // call loads the agent index if it is not yet cached.
        Map<String, AIDimension> allDims = getAgentIndex().getAllAIDims();
        Map<Long, Object[]> innerDimFilters = new HashMap<>(dimFilters.size());
        for (Map.Entry<String, Object[]> entry : dimFilters.entrySet()) {
            AIDimension aiDimension = allDims.get(entry.getKey());
            // Entries whose number is not a dimension of the agent index, or whose values are
            // null, are dropped; from {org:[1], xyz:[2]} with only org known, one entry keyed by
            // org's dimension id remains.
            if (aiDimension != null && entry.getValue() != null) {
                innerDimFilters.put(aiDimension.getDimension().getId(), aiDimension.getDimension().parseDimPKValues(entry.getValue()));
            }
        }
        return innerDimFilters;
    }

    @JSONField(serialize = false)
    public AgentIndex getAgentIndex() {
        // The index is loaded once and kept; changing agentIndexId afterwards through the setter
        // does not reload it, only validate does.
        if (agentIndex == null) {
            agentIndex = new AgentIndex(agentIndexId);
        }
        return agentIndex;
    }

    @JSONField(serialize = false)
    public FasIndex getFasIndex() {
        // Same lazy load as getAgentIndex, keyed on fasIndexId and likewise kept after a later
        // setFasIndexId.
        if (fasIndex == null) {
            fasIndex = new FasIndex(fasIndexId);
        }
        return fasIndex;
    }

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

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Map<String, Object[]> getDimFilters() {
        return dimFilters;
    }

    public void setDimFilters(Map<String, Object[]> dimFilters) {
        this.dimFilters = dimFilters;
    }

    /**
     * False unless setManualFilter is called, including after construction from a base param.
     */
    public boolean isManualFilter() {
        return manualFilter;
    }

    public void setManualFilter(boolean manualFilter) {
        this.manualFilter = manualFilter;
    }
}
