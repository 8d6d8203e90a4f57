/*
 * An agent index as the trend and lineage analyses ask for it: its id and name, and the number, name
 * and source entity of its org dimension and of its period dimension.
 */
package kd.macc.iba.trend;

/**
 * A plain bean with only the implicit no-argument constructor, so callers fill it through its
 * setters; every field starts as null and no setter checks or converts what it is given.
 */
public class TrendAnalysisDto {

    /**
     * The index id is kept as text rather than a number and is returned exactly as it was set.
     */
    private String agentIndexId;
    private String agentIndexName;
    /**
     * The org dimension's number, name and source are set independently; nothing here keeps the
     * three in step.
     */
    private String dimensionOrgNum;
    private String dimensionOrgName;
    private String dimensionOrgSource;
    /**
     * Likewise the period dimension's three strings may be set in any order or left null.
     */
    private String dimensionPeriodNum;
    private String dimensionPeriodName;
    private String dimensionPeriodSource;

    public String getAgentIndexId() {
        return agentIndexId;
    }

    public void setAgentIndexId(String agentIndexId) {
        this.agentIndexId = agentIndexId;
    }

    public String getAgentIndexName() {
        return agentIndexName;
    }

    public void setAgentIndexName(String agentIndexName) {
        this.agentIndexName = agentIndexName;
    }

    public String getDimensionOrgNum() {
        return dimensionOrgNum;
    }

    public void setDimensionOrgNum(String dimensionOrgNum) {
        this.dimensionOrgNum = dimensionOrgNum;
    }

    public String getDimensionOrgName() {
        return dimensionOrgName;
    }

    public void setDimensionOrgName(String dimensionOrgName) {
        this.dimensionOrgName = dimensionOrgName;
    }

    public String getDimensionOrgSource() {
        return dimensionOrgSource;
    }

    public void setDimensionOrgSource(String dimensionOrgSource) {
        this.dimensionOrgSource = dimensionOrgSource;
    }

    public String getDimensionPeriodNum() {
        return dimensionPeriodNum;
    }

    public void setDimensionPeriodNum(String dimensionPeriodNum) {
        this.dimensionPeriodNum = dimensionPeriodNum;
    }

    public String getDimensionPeriodName() {
        return dimensionPeriodName;
    }

    public void setDimensionPeriodName(String dimensionPeriodName) {
        this.dimensionPeriodName = dimensionPeriodName;
    }

    public String getDimensionPeriodSource() {
        return dimensionPeriodSource;
    }

    public void setDimensionPeriodSource(String dimensionPeriodSource) {
        this.dimensionPeriodSource = dimensionPeriodSource;
    }

}
