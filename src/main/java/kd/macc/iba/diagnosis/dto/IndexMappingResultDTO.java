/*
 * The industry mapping of a query's FAS indexes: whether one is configured, the index mapping (FAS index
 * number -> industry indicator number) and the report mapping.
 */
package kd.macc.iba.diagnosis.dto;

import com.alibaba.fastjson.JSONObject;

public class IndexMappingResultDTO {

    private boolean config;

    private JSONObject indexMapping;

    private ReportMappingDTO reportMapping;

    public boolean isConfig() {
        return config;
    }

    public void setConfig(boolean config) {
        this.config = config;
    }

    public JSONObject getIndexMapping() {
        return indexMapping;
    }

    public void setIndexMapping(JSONObject indexMapping) {
        this.indexMapping = indexMapping;
    }

    public ReportMappingDTO getReportMapping() {
        return reportMapping;
    }

    public void setReportMapping(ReportMappingDTO reportMapping) {
        this.reportMapping = reportMapping;
    }
}
