/*
 * Holds one dimension value's attribution result, adding its input row and change figures to the
 * influence and surprise it inherits. analysisRootCause fills every field except influence, which
 * calculateDetailInfluence sets afterwards.
 */
package kd.macc.iba.faf.algorithm.attribution;

/**
 * 一个维度值的归因明细
 */
public class DetailResult extends Influence {

    private static final long serialVersionUID = 1L;

    /**
     * 在输入数据中的行号
     */
    private int index;
    /**
     * 变化额：当期 - 对比期
     */
    private float diff;
    /**
     * 变化率：变化额 / |对比期|，对比期为 0 时为 0
     */
    private float diffRate;
    /**
     * 所在维度的总变化额
     */
    private float totalDiff;

    public int getIndex() {
        // The position maps the result back to its row in the float[][] given to
        // analysisRootCause.
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public float getDiff() {
        return diff;
    }

    public void setDiff(float diff) {
        this.diff = diff;
    }

    public float getDiffRate() {
        return diffRate;
    }

    public void setDiffRate(float diffRate) {
        this.diffRate = diffRate;
    }

    public float getTotalDiff() {
        return totalDiff;
    }

    public void setTotalDiff(float totalDiff) {
        this.totalDiff = totalDiff;
    }
}
