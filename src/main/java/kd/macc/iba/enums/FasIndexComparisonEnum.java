/*
 * The comparison types of an index query as the agent side names them; each stands for the same
 * type of index calculation (FAFComparisonEnum), with its code and result column.
 */
package kd.macc.iba.enums;

import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;

public enum FasIndexComparisonEnum {

    C_00(FAFComparisonEnum.C_00),
    C_01(FAFComparisonEnum.C_01),
    C_02(FAFComparisonEnum.C_02),
    C_03(FAFComparisonEnum.C_03),
    C_04(FAFComparisonEnum.C_04),
    C_05(FAFComparisonEnum.C_05),
    C_06(FAFComparisonEnum.C_06);

    private final FAFComparisonEnum comparison;

    FasIndexComparisonEnum(FAFComparisonEnum comparison) {
        this.comparison = comparison;
    }

    public String getCode() {
        return comparison.getCode();
    }

    public String getName() {
        return comparison.getName();
    }

    public String getFieldName() {
        return comparison.getFieldName();
    }

    /** The type of the code, or null for an unknown code. */
    public static FasIndexComparisonEnum getByCode(String code) {
        for (FasIndexComparisonEnum value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }
}
