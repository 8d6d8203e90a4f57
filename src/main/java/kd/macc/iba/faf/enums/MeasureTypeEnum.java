/*
 * Measure kinds as the int codes 1 to 3, with no lookup by code.
 */
package kd.macc.iba.faf.enums;

/**
 * 度量类型：1-数据源，2-计算，3-取数
 */
public enum MeasureTypeEnum {

    DATASOURCE(1),
    CALCULATION(2),
    FETCH(3),
    ;

    private final int code;

    MeasureTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
