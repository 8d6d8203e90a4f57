/*
 * Names the index source behind a stored code and falls back to FASINDEX whenever the code is
 * empty or unknown.
 */
package kd.macc.iba.rsa.enums;

import kd.bos.dataentity.utils.StringUtils;

public enum IndexSourceEnum {
    FASINDEX("fasindex"),
    AGENT_INDEX("agentindex");

    IndexSourceEnum(String code) {
        this.code = code;
    }

    private final String code;

    public String getCode() {
        return code;
    }

    /**
     * Matching ignores case, so "AgentIndex" gives AGENT_INDEX. Null, empty or unmatched codes
     * such as "x" give FASINDEX, never null.
     */
    public static IndexSourceEnum getByCode(String code) {
        if (StringUtils.isEmpty(code)) {
            return IndexSourceEnum.FASINDEX;
        }
        for (IndexSourceEnum scanObjectEnum : values()) {
            if (scanObjectEnum.getCode().equalsIgnoreCase(code)) {
                return scanObjectEnum;
            }
        }
        return IndexSourceEnum.FASINDEX;
    }
}
