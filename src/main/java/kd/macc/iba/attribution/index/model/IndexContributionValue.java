/*
 * Holds an index's sensitivity score, its absolute contribution, and its share of the total
 * contribution, all as BigDecimals. Values are only stored and read here.
 * IndexAttributionResult.findMaxContributionIndex reads absoluteContribution to rank indexes.
 */
package kd.macc.iba.attribution.index.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 指标影响度对象
 */
public class IndexContributionValue implements Serializable {
    private static final long serialVersionUID = -352232461897378720L;

    /**
     * 敏感度
     */
    private BigDecimal sensitivityScore;
    /**
     * 绝对贡献值
     */
    private BigDecimal absoluteContribution;
    /**
     * 贡献值占总贡献值的比例
     */
    private BigDecimal contributionPercent;

    public BigDecimal getSensitivityScore() {
        return sensitivityScore;
    }

    public void setSensitivityScore(BigDecimal sensitivityScore) {
        this.sensitivityScore = sensitivityScore;
    }

    public BigDecimal getAbsoluteContribution() {
        return absoluteContribution;
    }

    /**
     * No scale or rounding is applied; the value is stored exactly as passed in.
     */
    public void setAbsoluteContribution(BigDecimal absoluteContribution) {
        this.absoluteContribution = absoluteContribution;
    }

    public BigDecimal getContributionPercent() {
        return contributionPercent;
    }

    public void setContributionPercent(BigDecimal contributionPercent) {
        this.contributionPercent = contributionPercent;
    }
}
