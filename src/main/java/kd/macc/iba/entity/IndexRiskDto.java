/*
 * One risk event of an index as shown with a query result: the FAS index and agent index, org, period,
 * other dimension values, level, description and the rules it broke.
 */
package kd.macc.iba.entity;

import java.util.List;

/**
 * Only the default constructor and no initial values, so every field, the two lists included,
 * stays null until its setter runs.
 */
public class IndexRiskDto {

    private String riskId;

    /**
     * The FAS index id is a Long, while the agent index id below is kept as text.
     */
    private Long fasIndexId;

    private String indexId;

    private String indexName;

    /**
     * Org and period are each kept twice, as id text and as display name; they are set separately
     * and nothing keeps them in step.
     */
    private String orgId;

    private String orgName;

    private String periodId;

    private String periodName;

    /**
     * Only the ids of the other dimension values, as text.
     */
    private List<String> otherDimensionIds;

    /**
     * Free text; nothing here limits it to a fixed set of levels.
     */
    private String level;

    private String desc;

    private List<String> rule;

    public String getRiskId() {
        return riskId;
    }

    public void setRiskId(String riskId) {
        this.riskId = riskId;
    }

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPeriodId() {
        return periodId;
    }

    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public List<String> getOtherDimensionIds() {
        return otherDimensionIds;
    }

    /**
     * Stores the list reference as given, so later changes the caller makes to it show through the
     * getter.
     */
    public void setOtherDimensionIds(List<String> otherDimensionIds) {
        this.otherDimensionIds = otherDimensionIds;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<String> getRule() {
        return rule;
    }

    /**
     * Same as the other list: the reference is kept, not copied.
     */
    public void setRule(List<String> rule) {
        this.rule = rule;
    }
}
