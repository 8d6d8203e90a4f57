/*
 * The kinds of an agent index's derived indexes (entry field derive_indextype): year-on-year,
 * period-on-period (chain), budget and budget implementation rate.
 */
package kd.macc.iba.enums;

public enum DeriveIndexTypeEnum {
    YEARONYEAR("1"),
    CHAINRATIO("2"),
    BUDGET("3"),
    IMPLEMENTATIONRATE("4");

    private final String code;

    DeriveIndexTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The kind of the code, or null. */
    public static DeriveIndexTypeEnum getByCode(String code) {
        for (DeriveIndexTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
