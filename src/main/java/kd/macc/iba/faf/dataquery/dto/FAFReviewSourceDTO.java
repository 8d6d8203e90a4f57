/*
 * Serializable holder of the parameters for reviewing the source data of a detail row. It holds
 * model, detail and sub execution-log IDs, the period, organization and account ID lists, custom
 * and dimension filter JSON, and the show-number and before/after processing flags. It has only
 * getters and setters. Changing serialVersionUID makes instances serialized under the old value
 * fail to deserialize.
 */
package kd.macc.iba.faf.dataquery.dto;

import java.io.Serializable;
import java.util.List;

public class FAFReviewSourceDTO implements Serializable {

    private static final long serialVersionUID = -7820401635044203681L;

    /**
     * All IDs are primitive longs, so an unset ID reads as 0 rather than null.
     */
    private long modelId;
    private long detailId;
    /**
     * 执行日志子分录主键
     */
    private long subExecLogId;
    private boolean showNumber;

    private long periodId;

    /**
     * The before and after flags are independent booleans, both false by default, and nothing here
     * stops both from being true.
     */
    private boolean onlyShowProcessBefore;

    /**
     * The ID lists have no default and stay null until set.
     */
    private List<Long> orgIds;

    private List<Long> accountIds;

    /**
     * Filters are kept as JSON strings, and their content is neither parsed nor checked here.
     */
    private String customFilterJson;

    private String dimFilterValueJson;

    private boolean onlyShowProcessAfter;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getDetailId() {
        return detailId;
    }

    public void setDetailId(long detailId) {
        this.detailId = detailId;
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

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public boolean isOnlyShowProcessBefore() {
        return onlyShowProcessBefore;
    }

    public void setOnlyShowProcessBefore(boolean onlyShowProcessBefore) {
        this.onlyShowProcessBefore = onlyShowProcessBefore;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public String getCustomFilterJson() {
        return customFilterJson;
    }

    public void setCustomFilterJson(String customFilterJson) {
        this.customFilterJson = customFilterJson;
    }

    public String getDimFilterValueJson() {
        return dimFilterValueJson;
    }

    public void setDimFilterValueJson(String dimFilterValueJson) {
        this.dimFilterValueJson = dimFilterValueJson;
    }

    public boolean isOnlyShowProcessAfter() {
        return onlyShowProcessAfter;
    }

    public void setOnlyShowProcessAfter(boolean onlyShowProcessAfter) {
        this.onlyShowProcessAfter = onlyShowProcessAfter;
    }
}
