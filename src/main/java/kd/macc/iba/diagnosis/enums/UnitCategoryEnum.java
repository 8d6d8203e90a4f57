/*
 * Unit categories of an index's unit (unitcategory): the stored code and the label shown.
 */
package kd.macc.iba.diagnosis.enums;

import kd.bos.dataentity.resource.ResManager;

public enum UnitCategoryEnum {

    AMOUNT("1", "金额", "UnitCategoryEnum_0"),
    QUANTITY("2", "数量", "UnitCategoryEnum_1"),
    RATIO("3", "比率", "UnitCategoryEnum_2"),
    OTHER("4", "其他", "UnitCategoryEnum_3");

    private final String code;
    private final String name;
    private final String resourceId;

    UnitCategoryEnum(String code, String name, String resourceId) {
        this.code = code;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getCode() {
        return code;
    }

    /** The label of the category stored as this code; empty for an unknown code. */
    public static String getName(String code) {
        for (UnitCategoryEnum category : values()) {
            if (category.code.equals(code)) {
                return ResManager.loadKDString(category.name, category.resourceId, "macc-iba-business");
            }
        }
        return "";
    }
}
