/*
 * Pairs a value tree child node, identified by its index id and UUID, with its period values and
 * its contribution figures. findMaxContributionIndex finds a row by indexUuid and then reads its
 * contributionValue, so both must be set for the row to be ranked.
 */
package kd.macc.iba.attribution.index.model;

/**
 * <pre>
 * 价值树节点归因计算结果
 * </pre>
 */
public class ValueTreeNodeAttributionData {
    /**
     * 子节点对应的指标ID
     */
    private String indexId;
    /**
     * 子节点对应的指标UUID
     */
    private String indexUuid;

    /**
     * 指标值
     */
    private FasIndexValue indexValue;

    /**
     * 指标贡献值
     */
    private IndexContributionValue contributionValue;

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public String getIndexUuid() {
        return indexUuid;
    }

    public void setIndexUuid(String indexUuid) {
        this.indexUuid = indexUuid;
    }

    public FasIndexValue getIndexValue() {
        return indexValue;
    }

    public void setIndexValue(FasIndexValue indexValue) {
        this.indexValue = indexValue;
    }

    public IndexContributionValue getContributionValue() {
        return contributionValue;
    }

    public void setContributionValue(IndexContributionValue contribution) {
        this.contributionValue = contribution;
    }
}
