/*
 * Records an execution log's result state (executing, failed, succeeded) with the stored codes "1"
 * to "3".
 */
package kd.macc.iba.rsa.enums;

public enum RiskExeLogResultStatusEnum {
    EXECUTING("1"),
    FAIL("2"),
    SUCCESS("3");

    private String code;

    RiskExeLogResultStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for null or an unknown code such as "0", so callers must check the result
     * before using it.
     */
    public static RiskExeLogResultStatusEnum getEnum(String code) {
        if (code == null)
            return null;
        switch (code) {
            case "1":
                return EXECUTING;
            case "2":
                return FAIL;
            case "3":
                return SUCCESS;
            default:
                return null;

        }
    }

}
