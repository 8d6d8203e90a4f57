/*
 * Converts stored scan-object codes to RISK, RISKITEM or OTHER, and treats an empty code as OTHER.
 */
package kd.macc.iba.rsa.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public enum ScanObjectEnum {
    RISK("1"),
    RISKITEM("2"),
    OTHER("0");

    private final String code;

    ScanObjectEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Matching ignores case. Empty gives OTHER, and a non-empty code with no match, such as "3",
     * throws KDBizException, so this method never returns null.
     */
    public static ScanObjectEnum getScanObjectEnum(String code) {
        if(StringUtils.isEmpty(code)) {
            return ScanObjectEnum.OTHER;
        }
        for (ScanObjectEnum scanObjectEnum : values()) {
            if (scanObjectEnum.getCode().equalsIgnoreCase(code)) {
                return scanObjectEnum;
            }
        }
        throw new KDBizException("[DATA-RSA] ScanObjectEnum code is undefined");
    }
}
