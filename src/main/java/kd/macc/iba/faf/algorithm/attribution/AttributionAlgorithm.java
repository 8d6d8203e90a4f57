/*
 * Scores each value of one dimension for how it moved between a base period and the current one.
 * analysisRootCause sums both columns and stops with an empty list when the total change is below
 * the threshold. Otherwise it fills one DetailResult per row with its change, change rate, total
 * change and surprise. calculateDetailInfluence must then be run on those results to set each
 * influence from diff and totalDiff; the threshold is the only state.
 */
package kd.macc.iba.faf.algorithm.attribution;

import java.util.ArrayList;
import java.util.List;

/**
 * 多维归因：一个维度的各维度值，按对比期与当期的指标值，算出各自的变化额、变化率、
 * 偏差度（两期占比分布的 Jensen-Shannon 散度分量）和贡献度（变化额占总变化额的比例）。
 */
public class AttributionAlgorithm {

    /**
     * 总变化额的绝对值小于此值时视为指标没有变化
     */
    private final float threshold;

    public AttributionAlgorithm(float threshold) {
        this.threshold = threshold;
    }

    /**
     * 分析一个维度
     *
     * @param indexValues 每行一个维度值：[对比期指标值, 当期指标值]
     * @return 各维度值的明细（贡献度由 calculateDetailInfluence 计算）；指标没有变化时为空
     */
    public List<DetailResult> analysisRootCause(float[][] indexValues) {
        // Totals are summed in double so that many float rows lose less precision; they are cast
        // back to float when stored.
        double baseTotal = 0.0D;
        double currentTotal = 0.0D;
        for (float[] row : indexValues) {
            baseTotal += row[0];
            currentTotal += row[1];
        }
        double totalDiff = currentTotal - baseTotal;
        List<DetailResult> results = new ArrayList<>(indexValues.length);
        // An empty input also lands here, since both totals are 0. Example: rows [10,12] and [5,3]
        // give totals 15 and 15, a change of 0, so any positive threshold returns nothing.
        if (Math.abs(totalDiff) < threshold) {
            return results;
        }
        for (int i = 0; i < indexValues.length; i++) {
            float base = indexValues[i][0];
            float current = indexValues[i][1];
            DetailResult result = new DetailResult();
            result.setIndex(i);
            result.setDiff(current - base);
            // Dividing by the absolute base keeps the sign of the change: base -10 and current -5
            // give 5/10 = 0.5, a rise.
            result.setDiffRate(base == 0.0F ? 0.0F : (current - base) / Math.abs(base));
            result.setTotalDiff((float) totalDiff);
            // Example: rows [10,12] and [10,18] give base shares 0.5 and 0.5 and current shares
            // 0.4 and 0.6; row 0 gets 0.5*(0.5 ln(0.5/0.45) + 0.4 ln(0.4/0.45)) ≈ 0.5*(0.0527 -
            // 0.0471) ≈ 0.0028.
            result.setSurprise((float) surprise(share(base, baseTotal), share(current, currentTotal)));
            results.add(result);
        }
        return results;
    }

    /**
     * 计算贡献度：变化额 / 所在维度的总变化额
     */
    public void calculateDetailInfluence(List<? extends DetailResult> detailResults) {
        for (DetailResult detailResult : detailResults) {
            float totalDiff = detailResult.getTotalDiff();
            // With rows [10,12] and [10,18] the total change is 10, so row 0 (diff 2) gets 0.2;
            // the zero guard matters when the threshold is 0 or below.
            detailResult.setInfluence(totalDiff == 0.0F ? 0.0F : detailResult.getDiff() / totalDiff);
        }
    }

    private static double share(double value, double total) {
        return total == 0.0D ? 0.0D : value / total;
    }

    /**
     * 两个占比 p、q 的 Jensen-Shannon 散度分量
     */
    private static double surprise(double p, double q) {
        double m = (p + q) / 2.0D;
        return 0.5D * (entropyTerm(p, m) + entropyTerm(q, m));
    }

    private static double entropyTerm(double x, double m) {
        // A zero share gives a 0 term, which also keeps log and division off zero; negative
        // shares, possible with negative values, give 0 as well.
        return x <= 0.0D || m <= 0.0D ? 0.0D : x * Math.log(x / m);
    }
}
