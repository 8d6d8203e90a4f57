/*
 * Holds one financial index query: the index ID, the comparison type, and value arrays keyed by
 * dimension ID for inclusion and exclusion. It also holds the rewritten copies of both filter maps
 * that FasIndexHelper's pre-processing fills. When a rewritten map is non-null, the helper sends
 * it in place of the matching original. The object is mutable and keeps those rewritten maps
 * across queries.
 */
package kd.macc.iba.fasindex;

import java.util.Map;

/**
 * 财务数据中心查询参数
 *
 */
public class QueryFasIndexParam {

    /**
     * 指标ID
     */
    private Long fasIndexId;

    /**
     * 比较类型
     */
    private String comparisonType;

    /**
     * 存放包含的数据
     */
    private Map<Long, Object[]> inDimFilters;

    /**
     * 存放不包含的数据
     */
    private Map<Long, Object[]> notInDimFilters;

    /**
     * Null until an agent-index rewrite stores a map here; when set, it is sent instead of
     * inDimFilters.
     */
    private Map<Long, Object[]> afterProcessedInDimFilters;

    /**
     * Null until a rewrite; when set, it is sent instead of notInDimFilters.
     */
    private Map<Long, Object[]> afterProcessedNotInDimFilters;


    /**
     * Leaves notInDimFilters null; the helper then sends null for the not-in filters unless a
     * rewrite builds a map.
     */
    public QueryFasIndexParam(Long fasIndexId, String comparisonType, Map<Long, Object[]> inDimFilters) {
        this.fasIndexId = fasIndexId;
        this.comparisonType = comparisonType;
        this.inDimFilters = inDimFilters;
    }

    public QueryFasIndexParam(Long fasIndexId, String comparisonType, Map<Long, Object[]> inDimFilters, Map<Long, Object[]> notInDimFilters) {
        this.fasIndexId = fasIndexId;
        this.comparisonType = comparisonType;
        this.inDimFilters = inDimFilters;
        this.notInDimFilters = notInDimFilters;
    }


    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public String getComparisonType() {
        return comparisonType;
    }

    public void setComparisonType(String comparisonType) {
        this.comparisonType = comparisonType;
    }

    public Map<Long, Object[]> getInDimFilters() {
        return inDimFilters;
    }

    /**
     * While an after-processed in-map is set, changes made here do not reach the query.
     */
    public void setInDimFilters(Map<Long, Object[]> inDimFilters) {
        this.inDimFilters = inDimFilters;
    }

    public Map<Long, Object[]> getNotInDimFilters() {
        return notInDimFilters;
    }

    public void setNotInDimFilters(Map<Long, Object[]> notInDimFilters) {
        this.notInDimFilters = notInDimFilters;
    }

    public Map<Long, Object[]> getAfterProcessedInDimFilters() {
        return afterProcessedInDimFilters;
    }

    /**
     * Setting null makes the helper fall back to inDimFilters on the next query without a fresh
     * rewrite.
     */
    public void setAfterProcessedInDimFilters(Map<Long, Object[]> afterProcessedInDimFilters) {
        this.afterProcessedInDimFilters = afterProcessedInDimFilters;
    }

    public Map<Long, Object[]> getAfterProcessedNotInDimFilters() {
        return afterProcessedNotInDimFilters;
    }

    public void setAfterProcessedNotInDimFilters(Map<Long, Object[]> afterProcessedNotInDimFilters) {
        this.afterProcessedNotInDimFilters = afterProcessedNotInDimFilters;
    }
}
