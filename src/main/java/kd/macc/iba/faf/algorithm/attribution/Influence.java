/*
 * Base type carrying the two scores of an attribution result as floats; DetailResult extends it
 * with the change figures.
 */
package kd.macc.iba.faf.algorithm.attribution;

import java.io.Serializable;

/**
 * 影响因素：贡献度与偏差度
 */
public class Influence implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 贡献度：变化额占总变化额的比例
     */
    private float influence;
    /**
     * 偏差度：对比期与当期占比分布的差异
     */
    private float surprise;

    public float getInfluence() {
        return influence;
    }

    public void setInfluence(float influence) {
        this.influence = influence;
    }

    public float getSurprise() {
        return surprise;
    }

    public void setSurprise(float surprise) {
        this.surprise = surprise;
    }
}
