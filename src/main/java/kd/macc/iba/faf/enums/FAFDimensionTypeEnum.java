/*
 * Dimension types by the text codes "1" to "6". They come with checks that compare a type against
 * another constant, a code or a dimension record, and a lookup by code.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度类型（iba_dimension.dimensiontype）
 */
public enum FAFDimensionTypeEnum {
    /** 基础资料，来源实体为 dimensionsource */
    DATABASE("1"),
    /** 辅助资料 */
    ASSISTANTDATA("2"),
    /** 期间 */
    PERIOD("3"),
    /** 日期 */
    DATE("4"),
    /** 文本 */
    OTHER("5"),
    /** 枚举 */
    DENUMS("6");

    private final String code;

    FAFDimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 取值来自基础资料类实体的维度
     */
    public boolean isDataBaseType() {
        // DATABASE, ASSISTANTDATA and PERIOD answer true; DATE, OTHER and DENUMS answer false.
        return this == DATABASE || this == ASSISTANTDATA || this == PERIOD;
    }

    public boolean eq(FAFDimensionTypeEnum type) {
        return this == type;
    }

    public boolean eq(String code) {
        return this.code.equals(code);
    }

    /**
     * 比较维度类型：可传枚举、类型编码或维度对象
     */
    public boolean eqScene(Object scene) {
        // A constant is compared by identity and a dimension record by its dimensiontype field.
        // Anything else is compared by its toString, so both the string "3" and the Integer 3
        // match PERIOD, while null gives false.
        if (scene instanceof FAFDimensionTypeEnum) {
            return this == scene;
        }
        if (scene instanceof DynamicObject) {
            return code.equals(((DynamicObject) scene).getString("dimensiontype"));
        }
        return scene != null && code.equals(scene.toString());
    }

    public static FAFDimensionTypeEnum getEnum(String code) {
        for (FAFDimensionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
