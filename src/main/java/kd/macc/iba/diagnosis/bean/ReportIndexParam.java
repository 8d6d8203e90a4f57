/*
 * The parameters of an industry report query: industry, report item numbers, periods by change type,
 * the org and listed company, the statistic settings and the other dimension values.
 */
package kd.macc.iba.diagnosis.bean;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * A bean with no checks or defaults. Every field is a reference type and stays null until its
 * setter runs. Each getter returns the very object stored, so a caller that changes a returned
 * list, map or JSON object changes the parameters.
 */
public class ReportIndexParam {

    private String industryId;

    /**
     * Kept apart from industryId, and nothing here keeps the two in step.
     */
    private String industryNumber;

    private List<String> indexNumbers;

    /**
     * Neither keys nor lists are copied or checked, so empty or null lists pass through unchanged.
     */
    private Map<String, List<String>> cpMap;

    /**
     * A boxed Long, so an unset org is null rather than 0.
     */
    private Long bosorgId;

    /**
     * Held as a String, while the org id is a Long.
     */
    private String companyId;

    private JSONObject statistic;

    private JSONObject otherDimension;

    public String getIndustryId() {
        return industryId;
    }

    public void setIndustryId(String industryId) {
        this.industryId = industryId;
    }

    public String getIndustryNumber() {
        return industryNumber;
    }

    public void setIndustryNumber(String industryNumber) {
        this.industryNumber = industryNumber;
    }

    public List<String> getIndexNumbers() {
        return indexNumbers;
    }

    public void setIndexNumbers(List<String> indexNumbers) {
        this.indexNumbers = indexNumbers;
    }

    public Map<String, List<String>> getCpMap() {
        return cpMap;
    }

    public void setCpMap(Map<String, List<String>> cpMap) {
        this.cpMap = cpMap;
    }

    public Long getBosorgId() {
        return bosorgId;
    }

    public void setBosorgId(Long bosorgId) {
        this.bosorgId = bosorgId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public JSONObject getStatistic() {
        return statistic;
    }

    public void setStatistic(JSONObject statistic) {
        this.statistic = statistic;
    }

    public JSONObject getOtherDimension() {
        return otherDimension;
    }

    public void setOtherDimension(JSONObject otherDimension) {
        this.otherDimension = otherDimension;
    }
}
