/*
 * Converts stored period-type codes to ANALYSIS, ACCOUNT or OTHER, and treats an empty code as
 * OTHER.
 */
package kd.macc.iba.rsa.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public enum PeriodTypeEnum {
    ANALYSIS("1"),
    ACCOUNT("2"),
    OTHER("0");

    private final String code;

    PeriodTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Matching ignores case. Null or empty gives OTHER, but a non-empty unknown code such as "9"
     * throws KDBizException instead of returning null.
     */
    public static PeriodTypeEnum getPeriodTypeEnum(String code) {
        if(StringUtils.isEmpty(code)) {
            return PeriodTypeEnum.OTHER;
        }
        for (PeriodTypeEnum periodTypeEnum : values()) {
            if (periodTypeEnum.getCode().equalsIgnoreCase(code)) {
                return periodTypeEnum;
            }
        }
        throw new KDBizException("[DATA-RSA] PeriodTypeEnum code is undefined");
    }
}
