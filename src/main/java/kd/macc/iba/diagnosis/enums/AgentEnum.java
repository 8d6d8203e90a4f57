/*
 * The agents a metric request is handed to; the code tags each fetched row (agentenum) so the rows
 * regroup under the agent that fetched them, and picks the renderer.
 */
package kd.macc.iba.diagnosis.enums;

public enum AgentEnum {

    /** 指标查询 */
    FIA("FIA", "index_query"),
    /** 国资委一利五率 */
    OPFR("OPFR", "opfr"),
    /** 归因分析 */
    ADTRI("ADTRI", "attribution_analysis"),
    /** 血缘 */
    BLOOD("BLOOD", "blood"),
    /** 综合分析 */
    OFA("OFA", "overall"),
    /** 盈利能力 */
    FPA("FPA", "profitability"),
    /** 偿债能力 */
    FSA("FSA", "solvency"),
    /** 资产质量 */
    FAQ("FAQ", "asset_quality"),
    /** 成长能力 */
    FGA("FGA", "growth"),
    /** 营运能力 */
    FOP("FOP", "operation"),
    /** 现金流 */
    FCF("FCF", "cash_flow");

    private final String code;
    private final String type;

    AgentEnum(String code, String type) {
        this.code = code;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    /** The agent of the code, or null for an unknown code. */
    public static AgentEnum getEnumByCode(String code) {
        for (AgentEnum agent : values()) {
            if (agent.code.equals(code)) {
                return agent;
            }
        }
        return null;
    }
}
