/*
 * Analysis aspect of an agent index's fact-table index (iba_agentindex entry aspectentry.aspect): a
 * multi-aspect agent index keeps one index per aspect, picked by the level of the analysed periods.
 */
package kd.macc.iba.enums;

public enum AgentIndexAspectEnum {
    /** 年度分析 */
    ANNUAL_ANALYSIS("1"),
    /** 季度分析 */
    QUARTERLY_ANALYSIS("2"),
    /** 月度分析 */
    MONTHLY_ANALYSIS("3");

    private final String code;

    AgentIndexAspectEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static AgentIndexAspectEnum getByCode(String code) {
        for (AgentIndexAspectEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
