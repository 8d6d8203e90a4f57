/*
 * Serializable pair of a dimension number and one member value of any type; the value stays an
 * Object and is turned into text elsewhere, for example by a dimension's dimValueToString when
 * attribution results are grouped.
 */
package kd.macc.iba.attribution.model;

import java.io.Serializable;

/**
 * @Description 单个维的维值
 */
public class DimSingleValue implements Serializable {

    private static final long serialVersionUID = 4411237702736846948L;

    /** 维编码 */
    private String dimNumber;

    /** 成员值 */
    private Object dimValue;

    /**
     * Leaves both fields null until the setters are called.
     */
    public DimSingleValue() {
    }

    public DimSingleValue(String dimNumber, Object dimValue) {
        this.dimNumber = dimNumber;
        this.dimValue = dimValue;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Object getDimValue() {
        return dimValue;
    }

    public void setDimValue(Object dimValue) {
        this.dimValue = dimValue;
    }

}
