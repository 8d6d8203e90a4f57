/*
 * Maps stored unit codes "1" to "7" to display units: thousand, ten-thousand, hundred-thousand,
 * million, hundred-million, ten-thousand per person and percent. Labels are localized through the
 * business resource bundle. getEnum turns a stored code back into a constant, and getName loads
 * its label.
 */
package kd.macc.iba.rsa.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.macc.iba.rsa.constant.ResourceConstant;

public enum AgentRiskNumericalUnitEnum {
    THOUSAND("1", new MultiLangEnumBridge("千", "RiskNumericalUnitEnum_0",
        ResourceConstant.BUSINESS)),
    TENTHOUSAND("2", new MultiLangEnumBridge("万", "RiskNumericalUnitEnum_1",
        ResourceConstant.BUSINESS)),
    /**
     * Resource keys do not follow code order: code "3" uses RiskNumericalUnitEnum_3 and code "5"
     * uses RiskNumericalUnitEnum_2. Match keys by constant, not by position. The codes also differ
     * from RiskNumericalUnitEnum, where "3" means hundred-million.
     */
    HUNDREDTENTHOUSAND("3", new MultiLangEnumBridge("十万", "RiskNumericalUnitEnum_3",
        ResourceConstant.BUSINESS)),
    MILLION("4", new MultiLangEnumBridge("百万", "RiskNumericalUnitEnum_4",
        ResourceConstant.BUSINESS)),
    HUNDREDMILLION("5", new MultiLangEnumBridge("亿", "RiskNumericalUnitEnum_2",
        ResourceConstant.BUSINESS)),
    TENTHOUSANDONEPERSON("6", new MultiLangEnumBridge("万元/人", "RiskNumericalUnitEnum_5",
        ResourceConstant.BUSINESS)),
    PERCENTAGE("7", new MultiLangEnumBridge("%", "RiskNumericalUnitEnum_6",
        ResourceConstant.BUSINESS));

    private String code;
    private MultiLangEnumBridge bridge;

    AgentRiskNumericalUnitEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    //获取名称
    public String getName() {
        // Resolved through the bridge on every call instead of being stored as a fixed string.
        return this.bridge.loadKDString();
    }

    /**
     * Exact string match. Null or any code outside "1" to "7", for example "8", returns null, so
     * callers must handle a missing unit.
     */
    public static AgentRiskNumericalUnitEnum getEnum(String code) {
        if (code == null)
            return null;
        switch (code) {
            case "1":
                return THOUSAND;
            case "2":
                return TENTHOUSAND;
            case "3":
                return HUNDREDTENTHOUSAND;
            case "4":
                return MILLION;
            case "5":
                return HUNDREDMILLION;
            case "6":
                return TENTHOUSANDONEPERSON;
            case "7":
                return PERCENTAGE;
            default:
                return null;

        }
    }

}
