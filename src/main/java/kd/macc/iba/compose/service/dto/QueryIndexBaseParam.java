/*
 * What a lineage or detail query starts from: the agent index, its fact-table index, the numbers of the
 * org and period dimensions and the dimension filters (dimension number -> values).
 */
package kd.macc.iba.compose.service.dto;

import java.util.Map;

public class QueryIndexBaseParam {

    /** AI语义指标ID */
    private Long agentIndexId;

    /** 指标ID */
    private Long fasIndexId;

    /** 组织维度编码 */
    private String orgNumber;

    /** 期间维度编码 */
    private String periodNumber;

    /** 维度过滤：维度编码 -> 维度值 */
    private Map<String, Object[]> dimFilters;

    public QueryIndexBaseParam() {
    }

    public QueryIndexBaseParam(Long agentIndexId, Long fasIndexId, String orgNumber, String periodNumber, Map<String, Object[]> dimFilters) {
        this.agentIndexId = agentIndexId;
        this.fasIndexId = fasIndexId;
        this.orgNumber = orgNumber;
        this.periodNumber = periodNumber;
        this.dimFilters = dimFilters;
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
}
