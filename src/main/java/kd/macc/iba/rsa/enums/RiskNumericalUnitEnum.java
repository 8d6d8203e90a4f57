/*
 * Maps stored unit codes "0" to "5" to display labels: no unit, thousand, ten-thousand,
 * hundred-million, percent and per-mille. getEnum converts a stored code back into a constant.
 */
package kd.macc.iba.rsa.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RiskNumericalUnitEnum {
    /**
     * Code "0" has a single-space label, so a missing unit still renders as non-blank-width text
     * instead of an empty string.
     */
    NULL("0", " "),
    /**
     * These labels are loaded through ResManager each time getName is called, so they follow the
     * current user's language. The percent and per-mille signs are not loaded through ResManager.
     */
    THOUSAND("1", ResManager.loadKDString("千", "RiskNumericalUnitEnum_0", "data-rsa-business")),
    TENTHOUSAND("2", ResManager.loadKDString("万", "RiskNumericalUnitEnum_1", "data-rsa-business")),
    HUNDREDMILLION("3", ResManager.loadKDString("亿", "RiskNumericalUnitEnum_2", "data-rsa-business")),
    PERCENTAGE("4", "%"),
    PERMILLAGE("5", "‰");

    private String code;
    private String name;

    RiskNumericalUnitEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    //获取名称
    public String getName() {
        switch (this) {
            case THOUSAND:
                return ResManager.loadKDString("千", "RiskNumericalUnitEnum_0", "data-rsa-business");
            case TENTHOUSAND:
                return ResManager.loadKDString("万", "RiskNumericalUnitEnum_1", "data-rsa-business");
            case HUNDREDMILLION:
                return ResManager.loadKDString("亿", "RiskNumericalUnitEnum_2", "data-rsa-business");
            default:
                return name;
        }
    }

    /**
     * Null or an unknown code returns null. Note that "0" returns the NULL constant, not a null
     * reference.
     */
    public static RiskNumericalUnitEnum getEnum(String code) {
        if (code == null)
            return null;
        switch (code) {
            case "0":
                return NULL;
            case "1":
                return THOUSAND;
            case "2":
                return TENTHOUSAND;
            case "3":
                return HUNDREDMILLION;
            case "4":
                return PERCENTAGE;
            case "5":
                return PERMILLAGE;
            default:
                return null;

        }
    }

}
