/*
 * Carries the parameters of a detail-level data query: model, summary row, sub execution-log
 * entry, the show-number flag, data range and a list of detail IDs. It has plain getters and
 * setters, except that the data range falls back to the ALL code when unset.
 */
package kd.macc.iba.faf.dataquery.dto;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.macc.iba.faf.enums.DataRangeEnum;

public class FAFDataQueryDetailDTO {
    /**
     * The IDs are primitive longs, so an unset ID reads as 0 rather than null.
     */
    private long modelId;
    private long summaryId;
    private long subExecLogId;
    private boolean showNumber;
    private String dataRange;
    private List<Long> detailIds;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(long summaryId) {
        this.summaryId = summaryId;
    }

    public long getSubExecLogId() {
        return subExecLogId;
    }

    public void setSubExecLogId(long subExecLogId) {
        this.subExecLogId = subExecLogId;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    /**
     * Null and empty both map to the code of DataRangeEnum.ALL, so callers never get an empty
     * range here. The stored field itself is left unchanged.
     */
    public String getDataRange() {
        if (StringUtils.isEmpty(dataRange)) {
            return DataRangeEnum.ALL.getCode();
        }
        return dataRange;
    }

    public void setDataRange(String dataRange) {
        this.dataRange = dataRange;
    }

    public List<Long> getDetailIds() {
        return detailIds;
    }

    public void setDetailIds(List<Long> detailIds) {
        this.detailIds = detailIds;
    }
}
