/*
 * Hierarchy level of an analysis period (iba_analysisperiod.hierarchical) and the agent index aspect
 * that analyses periods of that level.
 */
package kd.macc.iba.enums;

public enum AnalysisPeriodHierarchyEnum {
    /** 年 */
    YEAR("1", AgentIndexAspectEnum.ANNUAL_ANALYSIS),
    /** 季 */
    QUARTER("2", AgentIndexAspectEnum.QUARTERLY_ANALYSIS),
    /** 月 */
    MONTH("3", AgentIndexAspectEnum.MONTHLY_ANALYSIS);

    private final String code;

    private final AgentIndexAspectEnum agentIndexAspectEnum;

    AnalysisPeriodHierarchyEnum(String code, AgentIndexAspectEnum agentIndexAspectEnum) {
        this.code = code;
        this.agentIndexAspectEnum = agentIndexAspectEnum;
    }

    public String getCode() {
        return code;
    }

    public AgentIndexAspectEnum getAgentIndexAspectEnum() {
        return agentIndexAspectEnum;
    }

    public static AnalysisPeriodHierarchyEnum getByCode(String code) {
        for (AnalysisPeriodHierarchyEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
