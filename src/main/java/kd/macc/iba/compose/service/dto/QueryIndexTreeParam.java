/*
 * Carries the inputs of an index tree query: agent and FAS index ids, organisation and period
 * numbers, a dimFilters map from String keys to value arrays, the analyze types and a search mode.
 * It is filled either through setters or by copying the shared fields from a QueryIndexBaseParam
 * and adding the two tree-specific values.
 */
package kd.macc.iba.compose.service.dto;

import java.util.List;
import java.util.Map;

import kd.macc.iba.enums.SearchMode;

public class QueryIndexTreeParam {

    private Long agentIndexId;
    private Long fasIndexId;

    private String orgNumber;
    private String periodNumber;

    private Map<String, Object[]> dimFilters;
    private List<String> analyzeTypes;
    /**
     * Stays ACCURATE only with the no-argument constructor; the copying constructor overwrites it
     * with whatever is passed, null included.
     */
    private SearchMode searchMode = SearchMode.ACCURATE;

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

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Map<String, Object[]> getDimFilters() {
        return dimFilters;
    }

    public void setDimFilters(Map<String, Object[]> dimFilters) {
        this.dimFilters = dimFilters;
    }

    public List<String> getAnalyzeTypes() {
        return analyzeTypes;
    }

    public void setAnalyzeTypes(List<String> analyzeTypes) {
        this.analyzeTypes = analyzeTypes;
    }

    public SearchMode getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(SearchMode searchMode) {
        this.searchMode = searchMode;
    }

    public QueryIndexTreeParam() {

    }

    /**
     * A null baseParam throws NullPointerException at the first getter call, before any field is
     * set.
     */
    public QueryIndexTreeParam(QueryIndexBaseParam baseParam, List<String> analyzeTypes,
        SearchMode searchMode) {
        this.agentIndexId = baseParam.getAgentIndexId();
        this.fasIndexId = baseParam.getFasIndexId();
        this.orgNumber = baseParam.getOrgNumber();
        this.periodNumber = baseParam.getPeriodNumber();
        this.dimFilters = baseParam.getDimFilters();
        this.analyzeTypes = analyzeTypes;
        this.searchMode = searchMode;
    }
}
