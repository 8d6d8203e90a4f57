/*
 * The role a dimension row plays in a model, stored by its code: organisation "0", period "1",
 * account "2" and analysis "3". getEnum answers null for a code that names no role.
 */
package kd.macc.iba.faf.enums;

public enum DimensionNecessityEnum implements FAFCodeEnum {

    ORG("0"),
    PERIOD("1"),
    ACCOUNT("2"),
    ANALYSIS("3");

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public static DimensionNecessityEnum getEnum(String code) {
        for (DimensionNecessityEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String getCode() {
        return code;
    }
}
