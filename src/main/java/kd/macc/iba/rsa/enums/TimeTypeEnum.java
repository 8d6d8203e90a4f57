/*
 * Names the two period entities a time type can refer to, keyed by their entity numbers, and
 * converts those numbers back to constants.
 */
package kd.macc.iba.rsa.enums;

public enum TimeTypeEnum {
    PA_ANALYSISPERIOD("iba_analysisperiod"),
    BD_PERIOD("bd_period");

    private String code;

    TimeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Case-sensitive exact match. Null, or a different casing such as "BD_PERIOD", returns null.
     */
    public static TimeTypeEnum getEnum(String code) {
        if (code == null)
            return null;
        switch (code) {
            case "iba_analysisperiod":
                return PA_ANALYSISPERIOD;
            case "bd_period":
                return BD_PERIOD;
            default:
                return null;

        }
    }

}
