package kd.macc.iba.rsa.constant;

/**
 * entity number 常量
 *
 */
public class RSAEntityConstants {
    // 风险项目
    public static final String ENTITY_IBA_RISKITEM = "iba_riskitem";
    // 风险类型
    public static final String ENTITY_IBA_RISKEVENT = "iba_riskevent";
    // 指标规则
    public static final String ENTITY_IBA_RISKLEVEL = "iba_risklevel";
    // 执行日志
    public static final String ENTITY_IBA_RISKEXELOG = "iba_exelog";
    // 风险校验
    public static final String ENTITY_IBA_RISKCHECK = "iba_riskcheck";
    // 风险监控
    public static final String ENTITY_IBA_RISK = "iba_risk";
    // 扫描参数
    public static final String ENTITY_IBA_SCANPARAM = "iba_scanparam";
    // 财务分析指标模型实体代码
    public static final String ENTITY_PA_FASINDEX = "iba_fasindex";
    // 代理业务指标实体标识
    public static final String ENTITY_FAF_AGENTINDEX = "iba_agentindex";
}
