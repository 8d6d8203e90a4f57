/*
 * Value category of an index (iba_fasindex.valuecategory): an amount or quantity, or a ratio.
 */
package kd.macc.iba.enums;

public enum FasIndexValueCategory {
    /** 量值（金额、数量） */
    NUMERIC("1"),
    /** 比率 */
    RATIO("2");

    private final String code;

    FasIndexValueCategory(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取值类别，空或未知编码视为量值
     */
    public static FasIndexValueCategory getByCode(String code) {
        return RATIO.code.equals(code) ? RATIO : NUMERIC;
    }
}
