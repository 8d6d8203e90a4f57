/*
 * The keys of a fetched index row (the fields of IndexExcelDTO as they appear in the row's map).
 */
package kd.macc.iba.diagnosis.enums;

/**
 * Each constant carries its row key as the code, read with getCode, and the constant's name
 * matches that code except for suffixUnit, whose code is all lowercase ("suffixunit"), the
 * spelling MetricHelper's setSuffixunit uses. Names such as orgnazition must stay spelled as the
 * keys are, since a map looked up by a key it does not hold returns null rather than failing.
 */
public enum IndexExcelEnum {

    index("index"),
    period("period"),
    orgnazition("orgnazition"),
    changeType("changeType"),
    industry("industry"),
    actualValue("actualValue"),
    deriveIndex("deriveIndex"),
    allDimension("allDimension"),
    manageId("manageId"),
    indexTraceResults("indexTraceResults"),
    analysisValueTree("analysisValueTree"),
    croppingValueTree("croppingValueTree"),
    bloodChart("bloodChart"),
    chartunit("chartunit"),
    suffixUnit("suffixunit"),
    budgetTargetValue("budgetTargetValue"),
    budgetExcuteDeviation("budgetExcuteDeviation"),
    indexBudgetExcuteRate("indexBudgetExcuteRate"),
    indexBudgetExcuteRateTrend("indexBudgetExcuteRateTrend"),
    yearGrowValueDiff("yearGrowValueDiff"),
    indexYearGrowRateTrend("indexYearGrowRateTrend"),
    indexEvaluationType("indexEvaluationType");

    private final String code;

    IndexExcelEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
