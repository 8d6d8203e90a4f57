/*
 * Lists the member scope choices, each a string code paired with a multilingual label, and
 * resolves a stored code back to its constant. The codes are not contiguous (there is no 80 or
 * 100), so lookups must go through getEnum rather than arithmetic on codes.
 */
package kd.macc.iba.faf.datasource.ext;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.enums.FAFCodeEnum;

public enum BCMMemberScopeEnum implements FAFCodeEnum {

    SCOPE_10("10", new MultiLangEnumBridge("仅自己", "BCMMemberScopeEnum_0", "macc-faf-business")),
    SCOPE_20("20", new MultiLangEnumBridge("直接下级_不含自己", "BCMMemberScopeEnum_2", "macc-faf-business")),
    SCOPE_30("30", new MultiLangEnumBridge("直接下级_含自己", "BCMMemberScopeEnum_1", "macc-faf-business")),
    SCOPE_40("40", new MultiLangEnumBridge("所有下级_不含自己", "BCMMemberScopeEnum_4", "macc-faf-business")),
    SCOPE_50("50", new MultiLangEnumBridge("所有下级_含自己", "BCMMemberScopeEnum_3", "macc-faf-business")),
    SCOPE_60("60", new MultiLangEnumBridge("所有平级_不含自己", "BCMMemberScopeEnum_6", "macc-faf-business")),
    SCOPE_70("70", new MultiLangEnumBridge("所有平级_含自己", "BCMMemberScopeEnum_5", "macc-faf-business")),
    SCOPE_90("90", new MultiLangEnumBridge("所有_仅明细成员", "BCMMemberScopeEnum_7", "macc-faf-business")),
    SCOPE_110("110", new MultiLangEnumBridge("所有_仅非明细成员", "BCMMemberScopeEnum_8", "macc-faf-business")),

    ;
    private final String code;

    private final MultiLangEnumBridge text;

    BCMMemberScopeEnum(String code, MultiLangEnumBridge text) {
        this.code = code;
        this.text = text;
    }

    /**
     * Scans all constants and compares each constant's code with equals. A null or unknown
     * argument finds no match and ends in KDBizException rather than returning null.
     */
    public static BCMMemberScopeEnum getEnum(final String code) {
        for (BCMMemberScopeEnum value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException("BCMMemberScopeEnum: " + code + " not exist");
    }

    public String getCode() {
        return code;
    }

    /**
     * Loads the label on each call, so the text follows the current language instead of being
     * fixed when the enum is initialised.
     */
    public String getText() {
        return text.loadKDString();
    }
}
