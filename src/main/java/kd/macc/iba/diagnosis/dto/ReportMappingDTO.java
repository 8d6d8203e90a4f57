/*
 * Index numbers mapped to industry report items: by year and by quarter (source number -> report item number).
 */
package kd.macc.iba.diagnosis.dto;

import com.alibaba.fastjson.JSONObject;

public class ReportMappingDTO {

    private JSONObject yearMapping;

    private JSONObject quarterMapping;

    public JSONObject getYearMapping() {
        return yearMapping;
    }

    public void setYearMapping(JSONObject yearMapping) {
        this.yearMapping = yearMapping;
    }

    public JSONObject getQuarterMapping() {
        return quarterMapping;
    }

    public void setQuarterMapping(JSONObject quarterMapping) {
        this.quarterMapping = quarterMapping;
    }
}
