/*
 * Adds two string results for one dimension value to DimSingleValueName: its influence on the
 * indicator, which depends on the indicator's scale, and its change to the index as a signed
 * percentage.
 */
package kd.macc.iba.attribution.dim.model;

import kd.macc.iba.attribution.model.DimSingleValueName;

/**
 * 维度变量值对指标的影响
 *
 */
public class DimValueInfluence extends DimSingleValueName {
    private static final long serialVersionUID = 5256505082782519812L;
    //变量值对尺度指标的影响值,与尺度相关
    private String dimValueInfluence;
    //变量值对于索引的影响，±x%
    private String dimValueIndexDiff;


    public String getDimValueInfluence() {
        return dimValueInfluence;
    }

    public void setDimValueInfluence(String dimValueInfluence) {
        this.dimValueInfluence = dimValueInfluence;
    }

    public String getDimValueIndexDiff() {
        return dimValueIndexDiff;
    }

    public void setDimValueIndexDiff(String dimValueIndexDiff) {
        this.dimValueIndexDiff = dimValueIndexDiff;
    }

}
