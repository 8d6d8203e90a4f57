/*
 * Names the processing states of a risk event by their stored codes "0" to "3" and converts codes
 * back to constants.
 */
package kd.macc.iba.rsa.enums;

public enum RiskEventStatusEnum {
    NOTPROCESSED("0"),
    PROCESSED("1"),
    PROCESSIND("2"),
    CLOSE("3");

    private String code;

    RiskEventStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact match only. Null or any other code, including " 1" with a space, returns null.
     */
    public static RiskEventStatusEnum getEnum(String code) {
        if (code == null)
            return null;
        switch (code) {
            case "0":
                return NOTPROCESSED;
            case "1":
                return PROCESSED;
            case "2":
                return PROCESSIND;
            case "3":
                return CLOSE;
            default:
                return null;

        }
    }

}
