/*
 * Holds one dimension's share of an indicator change: its code, name and influence value as
 * strings, plus the breakdown by that dimension's values. The breakdown list is created on first
 * read, so getDimValueResults never returns null.
 */
package kd.macc.iba.attribution.dim.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 维度因素对指标的影响
 *
 */
public class DimInfluence implements Serializable {
    private static final long serialVersionUID = 3458562905615668882L;
    //维度编码
    private String dimNumber;
    //维度名称
    private String dimName;
    //维度影响值
    private String dimInfluence;
    //维度变量值归因结果，不为null
    private List<DimValueInfluence> dimValueResults;


    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimInfluence() {
        return dimInfluence;
    }

    public void setDimInfluence(String dimInfluence) {
        this.dimInfluence = dimInfluence;
    }

    /**
     * Returns the live field, so callers fill it in place; a null given to setDimValueResults is
     * replaced by a fresh empty list on the next call.
     */
    public List<DimValueInfluence> getDimValueResults() {
        if (dimValueResults == null) {
            dimValueResults = new ArrayList<>();
        }
        return dimValueResults;
    }

    public void setDimValueResults(List<DimValueInfluence> dimValueResults) {
        this.dimValueResults = dimValueResults;
    }

}
