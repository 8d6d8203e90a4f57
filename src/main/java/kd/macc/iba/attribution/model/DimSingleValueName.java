/*
 * Extends a single dimension value with display names for the dimension and the member.
 * DimMultiValueName produces these when flattening, and AttributionResult matches them by
 * dimension number when grouping.
 */
package kd.macc.iba.attribution.model;

/**
 *
 * @Description 带成员值名称的单个维的名称信息
 */
public class DimSingleValueName extends DimSingleValue {

    private static final long serialVersionUID = 7029135271830380081L;

    /** 维名称 */
    private String dimName;

    /** 成员值名称 */
    private String dimValueName;

    public DimSingleValueName() {
        super();
    }

    /**
     * The number and value go to the parent constructor; only the two names are stored in this
     * class.
     */
    public DimSingleValueName(String dimNumber, Object dimValue, String dimName, String dimValueName) {
        super(dimNumber, dimValue);
        this.dimName = dimName;
        this.dimValueName = dimValueName;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimValueName() {
        return dimValueName;
    }

    public void setDimValueName(String dimValueName) {
        this.dimValueName = dimValueName;
    }

}
