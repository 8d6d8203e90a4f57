/*
 * Maps the string codes stored on index dimension entries to their entry kinds, and back again
 * through getEnum.
 */
package kd.macc.iba.faf.budget;

/**
 * 指标要素枚举值
 *
 */
public enum AgentIndexDimNessEnum {
    /**
     * ORG = 0 组织
     * PERIOD = 1 期间
     * ANALYSIS = 9 分析
     */
    ORG("0"),
    PERIOD("1"),
    ANALYSIS("9");

    private final String code;

    AgentIndexDimNessEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * A null or unrecognised code returns null instead of throwing, so callers must check the
     * result.
     */
    public static AgentIndexDimNessEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case "0":
                return ORG;
            case "1":
                return PERIOD;
            case "9":
                return ANALYSIS;
            default:
        }
        return null;
    }
}
