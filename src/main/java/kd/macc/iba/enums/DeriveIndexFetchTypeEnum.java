/*
 * How a derived index's value is had (entry field derive_fetchtype): calculated by the system from
 * the main index ("0") or fetched from an index of its own ("1").
 */
package kd.macc.iba.enums;

public enum DeriveIndexFetchTypeEnum {
    SYSTEM_CALC("0"),
    FETCH_INDEX("1");

    private final String code;

    DeriveIndexFetchTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The way of the code, or null. */
    public static DeriveIndexFetchTypeEnum getByCode(String code) {
        for (DeriveIndexFetchTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
