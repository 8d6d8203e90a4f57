/*
 * Holds one group of parameters for an agent-index request: caller-supplied ids (agent, report and
 * budget index, org and period ids), analysis dimension numbers and dimension groups. It also
 * holds model objects typed as FAFIndex and AttributionDimension, plus a tips string. Every getter
 * returns its field as stored and every setter replaces it, with no validation, defaulting or
 * copying. Lists and maps are therefore shared by reference with whoever set them, and any field
 * left unset reads as null.
 */
package kd.macc.iba.faf.fas.mservice.dto;

import java.util.List;
import java.util.Map;

import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.fas.model.AttributionDimension;

public class AgentIndexParamGroup {

    private Long agentIndexId; //代理指标id
    private Long fasIndexId; //FAS报告指标的id
    private Long budgetIndexId; //FAS预算的id
    /**
     * Dimension numbers kept as plain strings; nothing in this class keeps them in step with the
     * String keys of analysisDims or agentIndexDimensions.
     */
    private List<String> analysisDimNumbers;
    private List<Long> orgIds; //组织id列表
    private List<Long> periodIds; //期间id列表
    private List<DimensionGroup> dimGroups; //分组维度列表

    private Map<String, AttributionDimension> agentIndexDimensions; //代理指标的所有维度
    private FAFIndex fasIndex; //FAS报告指标模型
    private FAFIndex budgetFasIndex; //FAS预算指标模型
    private Map<String, AttributionDimension> analysisDims; //所有的分析维度

    /**
     * The org and period dimensions are held apart from the dimension maps, and this class does
     * not check whether they also appear in those maps.
     */
    private AttributionDimension orgDimension;
    private AttributionDimension periodDimension;

    private String tips; //提示信息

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

    public List<String> getAnalysisDimNumbers() {
        return analysisDimNumbers;
    }

    public void setAnalysisDimNumbers(List<String> analysisDimNumbers) {
        this.analysisDimNumbers = analysisDimNumbers;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * The list is stored as given, so null, empty or duplicate ids pass through unchanged and
     * callers must handle each case.
     */
    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<DimensionGroup> getDimGroups() {
        return dimGroups;
    }

    /**
     * A null or empty list is kept as is; readers of dimGroups cannot assume at least one group
     * exists.
     */
    public void setDimGroups(List<DimensionGroup> dimGroups) {
        this.dimGroups = dimGroups;
    }

    public Map<String, AttributionDimension> getAgentIndexDimensions() {
        return agentIndexDimensions;
    }

    public void setAgentIndexDimensions(Map<String, AttributionDimension> agentIndexDimensions) {
        this.agentIndexDimensions = agentIndexDimensions;
    }

    public FAFIndex getFasIndex() {
        return fasIndex;
    }

    public void setFasIndex(FAFIndex fasIndex) {
        this.fasIndex = fasIndex;
    }

    public FAFIndex getBudgetFasIndex() {
        return budgetFasIndex;
    }

    public void setBudgetFasIndex(FAFIndex budgetFasIndex) {
        this.budgetFasIndex = budgetFasIndex;
    }

    public Map<String, AttributionDimension> getAnalysisDims() {
        return analysisDims;
    }

    /**
     * Replaces the whole map reference; entries are not merged with any earlier map.
     */
    public void setAnalysisDims(Map<String, AttributionDimension> analysisDims) {
        this.analysisDims = analysisDims;
    }

    public AttributionDimension getOrgDimension() {
        return orgDimension;
    }

    public void setOrgDimension(AttributionDimension orgDimension) {
        this.orgDimension = orgDimension;
    }

    public AttributionDimension getPeriodDimension() {
        return periodDimension;
    }

    public void setPeriodDimension(AttributionDimension periodDimension) {
        this.periodDimension = periodDimension;
    }

    public String getTips() {
        return tips;
    }

    /**
     * Tips are stored verbatim, and a later call overwrites any earlier text instead of appending
     * to it.
     */
    public void setTips(String tips) {
        this.tips = tips;
    }
}
