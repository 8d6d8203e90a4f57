/*
 * A single data range, all data, stored as code "0".
 */
package kd.macc.iba.faf.enums;

/**
 * 数据查询的数据范围
 */
public enum DataRangeEnum {
    /** 全部数据 */
    ALL("0");

    private final String code;

    DataRangeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
