/*
 * The analysis period a scan parameter names, relative to the day of the scan: the current or the
 * previous month, quarter or year. Stored codes "1" to "6"; an empty or unknown code gives null.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.utils.StringUtils;

public enum AnalysisPeriodEnum {
    CUR_MONTH("1"),
    LAST_MONTH("2"),
    CUR_QUARTER("3"),
    LAST_QUARTER("4"),
    CUR_YEAR("5"),
    LAST_YEAR("6");

    private final String code;

    AnalysisPeriodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static AnalysisPeriodEnum getAnalysisPeriodEnum(String code) {
        if (StringUtils.isEmpty(code)) {
            return null;
        }
        for (AnalysisPeriodEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
