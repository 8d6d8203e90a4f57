/*
 * The lineage view's query as the front end holds it and sends it back: ids as text, the org and period
 * dimension numbers and the dimension filters shown.
 */
package kd.macc.iba.compose.service.dto;

import java.util.List;

/**
 * No-arg constructor plus setters let a bean-style binder fill every field from the front end's
 * data.
 */
public class IndexTreeFrontParam {

    private String agentIndexId;

    private String fasIndexId;

    private String orgNumber;

    private String periodNumber;

    /**
     * setFilters stores the caller's list reference as given; nothing copies or checks it.
     */
    private List<QueryDimensionFilter> filters;

    public IndexTreeFrontParam() {
    }

    /**
     * This constructor leaves filters null, so getFilters returns null until setFilters is called
     * and readers must handle that.
     */
    public IndexTreeFrontParam(String agentIndexId, String fasIndexId, String orgNumber, String periodNumber) {
        this.agentIndexId = agentIndexId;
        this.fasIndexId = fasIndexId;
        this.orgNumber = orgNumber;
        this.periodNumber = periodNumber;
    }

    public String getAgentIndexId() {
        return agentIndexId;
    }

    public void setAgentIndexId(String agentIndexId) {
        this.agentIndexId = agentIndexId;
    }

    public String getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(String fasIndexId) {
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

    /**
     * Returns the stored list itself, so changes made through it are seen by every holder of this
     * object.
     */
    public List<QueryDimensionFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QueryDimensionFilter> filters) {
        this.filters = filters;
    }
}
