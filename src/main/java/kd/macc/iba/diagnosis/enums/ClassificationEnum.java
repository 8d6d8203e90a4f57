/*
 * The intents a question is classified into. The name is what the classification prompt's reply
 * names as the type, the value is what the flow branches on, and the bridge is the text shown in
 * the intent step of the thinking chain.
 */
package kd.macc.iba.diagnosis.enums;

public enum ClassificationEnum {

    INDEX_QUERY("指标查询", "index_query", "指标查询"),
    MANAGEMENT_DIAGNOSIS("经营诊断", "management_diagnosis", "经营诊断分析"),
    PUBLIC_HEALTH_THREAT("敏感问题", "public_health_threat", "敏感问题拦截"),
    OTHER("其他", "other", "通用问答");

    private final String name;
    private final String value;
    private final String bridge;

    ClassificationEnum(String name, String value, String bridge) {
        this.name = name;
        this.value = value;
        this.bridge = bridge;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getBridge() {
        return bridge;
    }

    /** The bridge text of the intent with this value, or null when none has it. */
    public static String getBridgeByValue(String value) {
        for (ClassificationEnum classification : values()) {
            if (classification.value.equals(value)) {
                return classification.bridge;
            }
        }
        return null;
    }
}
