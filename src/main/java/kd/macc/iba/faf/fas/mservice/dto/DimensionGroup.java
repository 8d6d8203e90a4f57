/*
 * Plain holder for one dimension filter: a dimension number, a compare string and a list of values
 * typed as Object, so values of any type can be stored. The setters apply no checks.
 */
package kd.macc.iba.faf.fas.mservice.dto;

import java.util.List;

/**
 * 归因分析的维度分组
 */
public class DimensionGroup {

    private String dimNumber;
    /**
     * Kept as free text; no set of allowed compare values is enforced in this class.
     */
    private String compare;
    private List<Object> dimValues;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getCompare() {
        return compare;
    }

    public void setCompare(String compare) {
        this.compare = compare;
    }

    public List<Object> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<Object> dimValues) {
        this.dimValues = dimValues;
    }
}
