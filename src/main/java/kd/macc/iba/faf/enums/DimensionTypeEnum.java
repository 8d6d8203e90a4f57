/*
 * Dimension types as the int codes 1 to 6, with lookups by int or by text.
 */
package kd.macc.iba.faf.enums;

/**
 * 维度类型（iba_dimension.dimensiontype），编码同 FAFDimensionTypeEnum
 */
public enum DimensionTypeEnum {

    DATABASE(1),
    ASSISTANTDATA(2),
    PERIOD(3),
    DATE(4),
    OTHER(5),
    DENUMS(6),
    ;

    private final int code;

    DimensionTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static DimensionTypeEnum getEnum(int code) {
        for (DimensionTypeEnum value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

    public static DimensionTypeEnum getEnum(String code) {
        for (DimensionTypeEnum value : values()) {
            // The text lookup compares against String.valueOf of each code. So "3" gives PERIOD,
            // while "03", " 3" or null give null.
            if (String.valueOf(value.code).equals(code)) {
                return value;
            }
        }
        return null;
    }
}
