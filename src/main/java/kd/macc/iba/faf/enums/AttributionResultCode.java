/*
 * Result codes of a dimension attribution, stored as the texts "0" to "3". "0" is success; the
 * others name an unchanged indicator or missing data.
 */
package kd.macc.iba.faf.enums;

/**
 * 维度归因的结果编码
 */
public enum AttributionResultCode {
    SUCCESS("0"),
    /** 指标没有变化 */
    NO_CHANGE("1"),
    /** 缺少当期数据 */
    EMPTY_ACTUAL_DATA("2"),
    /** 缺少对比期（或预算）数据 */
    EMPTY_CONTRAST_DATA("3");

    private final String code;

    AttributionResultCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
