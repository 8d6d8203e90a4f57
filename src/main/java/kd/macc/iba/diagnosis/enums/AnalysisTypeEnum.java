/*
 * The analysis types the statistic-dimension step names for an index (analysis_type in the
 * model's reply): the value the flow passes on, the name shown in the thinking chain and the
 * number of the stored prompt that writes the analysis of the fetched data (none for attribution
 * and the plain query, which render without one). A value naming no type, the empty one included,
 * is the plain query.
 */
package kd.macc.iba.diagnosis.enums;

public enum AnalysisTypeEnum {

    NORMAL_QUERY("", "指标查询", null),
    ATTRIBUTION_ANALYSIS("attribution_analysis", "归因分析", null),
    BLOOD_ANALYSIS("blood_analysis", "血缘分析", "prompt-blood_analysis"),
    COMPOSITION_ANALYSIS("composition_analysis", "构成分析", "prompt-composition_analysis"),
    COMPREHENSIVE_ANALYSIS("comprehensive_analysis", "综合分析", "prompt-comprehensive_analysis"),
    FLUCTUATION_ANALYSIS("fluctuation_analysis", "波动分析", "prompt-fluctuation_analysis"),
    PRE_AND_POST_ANALYSIS("pre_and_post_analysis", "前后期对比分析", "prompt-pre_and_post_analysis");

    private final String value;
    private final String name;
    private final String promptNumber;

    AnalysisTypeEnum(String value, String name, String promptNumber) {
        this.value = value;
        this.name = name;
        this.promptNumber = promptNumber;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getPromptNumber() {
        return promptNumber;
    }

    /** The type with this value; the plain query for a value no type has (null and "" included). */
    public static AnalysisTypeEnum getAnalysisTypeEnum(String value) {
        for (AnalysisTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return NORMAL_QUERY;
    }
}
