/*
 * One fetched index value row: index and its number, period, change type, org, the value, other dimension
 * values, derived values, lineage, industry, budget target and its execution, supervisory value, display units and all dimensions;
 * or an error.
 * Its fields are the row keys of IndexExcelEnum.
 */
package kd.macc.iba.diagnosis.dto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A flat bean for one row of fetched index values. Every field but master is a reference type and
 * stays null until set, and master starts false. Numbers such as the actual value, the budget
 * target and the rates are held as Strings, so any arithmetic needs a parse first and must allow
 * for null. The JSON fields are fastjson objects, stored and returned by reference. Bean property
 * names come from the getters, so renaming a field or accessor changes the row key it maps to.
 */
public class IndexExcelDTO {

    private String manageId;

    /**
     * A primitive, so an unset row reads false and cannot be told apart from one set to false.
     */
    private boolean master;

    /**
     * index and indexNumber are set separately and are not checked against each other here.
     */
    private String index;

    private String indexNumber;

    /**
     * Period and change type are free Strings, and no format is enforced here.
     */
    private String period;

    private String changeType;

    private String orgnazition;

    private String orgnazitionName;

    /**
     * Text rather than a number, and it stays null until set.
     */
    private String actualValue;

    /**
     * A mutable map shared with the caller, so changes after setting show in this row.
     */
    private JSONObject otherDimension;

    /**
     * Derived values as a JSON array, with no check here on the layout of its elements.
     */
    private JSONArray deriveIndex;

    private JSONObject indexTraceResults;

    private String industry;

    private String industryName;

    private String regulatoryObjectives;

    private String budgetTargetValue;

    /**
     * Held apart from otherDimension, and nothing here keeps the two consistent.
     */
    private JSONArray allDimension;

    /**
     * Nothing here stops a row from holding both an error code and values, so a reader has to
     * check errorCode explicitly.
     */
    private String errorCode;

    private String errorDesc;

    /**
     * chartunit and suffixunit are separate Strings, and no link between them is enforced here.
     */
    private String chartunit;

    private String suffixunit;

    /**
     * Budget deviation, rate and rate trend are independent Strings. None is derived here from
     * budgetTargetValue or actualValue, so setting one does not update the others.
     */
    private String budgetExcuteDeviation;

    private String indexBudgetExcuteRate;

    private String indexBudgetExcuteRateTrend;

    private String indexEvaluationType;

    /**
     * Like the budget fields, it is stored rather than computed from actualValue.
     */
    private String yearGrowValueDiff;

    private String indexYearGrowRateTrend;

    public String getManageId() {
        return manageId;
    }

    public void setManageId(String manageId) {
        this.manageId = manageId;
    }

    /**
     * The boolean getter uses the is prefix, so bean tools read the property as master.
     */
    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getIndexNumber() {
        return indexNumber;
    }

    public void setIndexNumber(String indexNumber) {
        this.indexNumber = indexNumber;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getOrgnazition() {
        return orgnazition;
    }

    public void setOrgnazition(String orgnazition) {
        this.orgnazition = orgnazition;
    }

    public String getOrgnazitionName() {
        return orgnazitionName;
    }

    public void setOrgnazitionName(String orgnazitionName) {
        this.orgnazitionName = orgnazitionName;
    }

    public String getActualValue() {
        return actualValue;
    }

    public void setActualValue(String actualValue) {
        this.actualValue = actualValue;
    }

    public JSONObject getOtherDimension() {
        return otherDimension;
    }

    public void setOtherDimension(JSONObject otherDimension) {
        this.otherDimension = otherDimension;
    }

    public JSONArray getDeriveIndex() {
        return deriveIndex;
    }

    public void setDeriveIndex(JSONArray deriveIndex) {
        this.deriveIndex = deriveIndex;
    }

    public JSONObject getIndexTraceResults() {
        return indexTraceResults;
    }

    public void setIndexTraceResults(JSONObject indexTraceResults) {
        this.indexTraceResults = indexTraceResults;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getIndustryName() {
        return industryName;
    }

    public void setIndustryName(String industryName) {
        this.industryName = industryName;
    }

    public String getRegulatoryObjectives() {
        return regulatoryObjectives;
    }

    public void setRegulatoryObjectives(String regulatoryObjectives) {
        this.regulatoryObjectives = regulatoryObjectives;
    }

    public String getBudgetTargetValue() {
        return budgetTargetValue;
    }

    public void setBudgetTargetValue(String budgetTargetValue) {
        this.budgetTargetValue = budgetTargetValue;
    }

    public JSONArray getAllDimension() {
        return allDimension;
    }

    /**
     * Replaces the whole array; no method here adds a single dimension.
     */
    public void setAllDimension(JSONArray allDimension) {
        this.allDimension = allDimension;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Only stores the code and does not clear any value fields.
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public String getChartunit() {
        return chartunit;
    }

    public void setChartunit(String chartunit) {
        this.chartunit = chartunit;
    }

    public String getSuffixunit() {
        return suffixunit;
    }

    public void setSuffixunit(String suffixunit) {
        this.suffixunit = suffixunit;
    }

    public String getBudgetExcuteDeviation() {
        return budgetExcuteDeviation;
    }

    public void setBudgetExcuteDeviation(String budgetExcuteDeviation) {
        this.budgetExcuteDeviation = budgetExcuteDeviation;
    }

    public String getIndexBudgetExcuteRate() {
        return indexBudgetExcuteRate;
    }

    public void setIndexBudgetExcuteRate(String indexBudgetExcuteRate) {
        this.indexBudgetExcuteRate = indexBudgetExcuteRate;
    }

    public String getIndexBudgetExcuteRateTrend() {
        return indexBudgetExcuteRateTrend;
    }

    public void setIndexBudgetExcuteRateTrend(String indexBudgetExcuteRateTrend) {
        this.indexBudgetExcuteRateTrend = indexBudgetExcuteRateTrend;
    }

    public String getIndexEvaluationType() {
        return indexEvaluationType;
    }

    public void setIndexEvaluationType(String indexEvaluationType) {
        this.indexEvaluationType = indexEvaluationType;
    }

    public String getYearGrowValueDiff() {
        return yearGrowValueDiff;
    }

    public void setYearGrowValueDiff(String yearGrowValueDiff) {
        this.yearGrowValueDiff = yearGrowValueDiff;
    }

    public String getIndexYearGrowRateTrend() {
        return indexYearGrowRateTrend;
    }

    public void setIndexYearGrowRateTrend(String indexYearGrowRateTrend) {
        this.indexYearGrowRateTrend = indexYearGrowRateTrend;
    }
}
