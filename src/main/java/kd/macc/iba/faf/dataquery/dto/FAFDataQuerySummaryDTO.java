/*
 * Carries the parameters of a summary-level data query: model, show-number flag, data range,
 * report filter info, the organization and period dimensions, the summary entity number and extra
 * QFilter conditions. Two getters supply defaults so callers need no null checks. The data range
 * falls back to the ALL code, and the custom filter list falls back to an empty list.
 */
package kd.macc.iba.faf.dataquery.dto;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.enums.DataRangeEnum;
import kd.macc.iba.model.anasystem.Dimension;

public class FAFDataQuerySummaryDTO {
    private long modelId;
    private boolean showNumber;
    private String dataRange;
    private FilterInfo filterInfo;
    private Dimension orgDim;
    private Dimension periodDim;
    private String summaryEntityNum;
    private List<QFilter> customFilter;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    /**
     * Null or empty becomes the code of DataRangeEnum.ALL; the field itself is not changed.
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

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    public void setFilterInfo(FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    public Dimension getOrgDim() {
        return orgDim;
    }

    public void setOrgDim(Dimension orgDim) {
        this.orgDim = orgDim;
    }

    public Dimension getPeriodDim() {
        return periodDim;
    }

    public void setPeriodDim(Dimension periodDim) {
        this.periodDim = periodDim;
    }

    public String getSummaryEntityNum() {
        return summaryEntityNum;
    }

    public void setSummaryEntityNum(String summaryEntityNum) {
        this.summaryEntityNum = summaryEntityNum;
    }

    /**
     * An unset list comes back as Collections.emptyList(), which is immutable, so callers must not
     * add to it. A list passed to setCustomFilter is returned as the same instance.
     */
    public List<QFilter> getCustomFilter() {
        if (this.customFilter == null) {
            return Collections.emptyList();
        }
        return customFilter;
    }

    public void setCustomFilter(List<QFilter> customFilter) {
        this.customFilter = customFilter;
    }
}
