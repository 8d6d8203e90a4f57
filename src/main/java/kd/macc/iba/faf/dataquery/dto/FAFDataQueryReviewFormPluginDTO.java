/*
 * Bundles the parameters passed to the data viewer plugin of the analysis data query: system and
 * model keys, organization and account ID lists, period, date range, filter strings and an
 * auto-search flag. Every setter except setDataServiceFilterJson returns this, so values can be
 * set in one chained expression starting from either constructor. setDataServiceFilterJson returns
 * void and has to be called as its own statement. Fields left unset stay null, or false for
 * autoSearch.
 */
package kd.macc.iba.faf.dataquery.dto;

import java.util.Date;
import java.util.List;

/**
 * 分析数据查询-数据查看器插件参数DTO
 */
public class FAFDataQueryReviewFormPluginDTO {

    /**
     * 分析体系主键
     */
    private Long systemId;

    /**
     * 分析模型主键
     */
    private Long modelId;

    /**
     * 组织id集合
     */
    private List<Long> orgIds;

    /**
     * 期间id
     */
    private Long periodId;

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 会计科目id集合
     */
    private List<Long> accountIds;

    /**
     * 原筛选条件
     */
    private String originFilterJson;

    /**
     * 字段筛选条件
     */
    private String filterGridColumn;

    /**
     * 是否自动进行搜索
     */
    private boolean autoSearch;

    /**
     * 数据服务筛选条件
     */
    private String dataServiceFilterJson;

    /**
     * Leaves every field null and autoSearch false, for use when all values come from the chained
     * setters.
     */
    public FAFDataQueryReviewFormPluginDTO() {
    }

    /**
     * Sets only the system and model keys; every other field stays null or false until set.
     */
    public FAFDataQueryReviewFormPluginDTO(Long systemId, Long modelId) {
        this.systemId = systemId;
        this.modelId = modelId;
    }

    public Long getSystemId() {
        return systemId;
    }

    /**
     * Returns this so calls can be chained, for example new
     * FAFDataQueryReviewFormPluginDTO().setSystemId(1L).setModelId(2L).
     */
    public FAFDataQueryReviewFormPluginDTO setSystemId(Long systemId) {
        this.systemId = systemId;
        return this;
    }

    public Long getModelId() {
        return modelId;
    }

    public FAFDataQueryReviewFormPluginDTO setModelId(Long modelId) {
        this.modelId = modelId;
        return this;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public FAFDataQueryReviewFormPluginDTO setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
        return this;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public FAFDataQueryReviewFormPluginDTO setPeriodId(Long periodId) {
        this.periodId = periodId;
        return this;
    }

    public Date getStartDate() {
        return startDate;
    }

    public FAFDataQueryReviewFormPluginDTO setStartDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public FAFDataQueryReviewFormPluginDTO setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public FAFDataQueryReviewFormPluginDTO setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
        return this;
    }

    public String getOriginFilterJson() {
        return originFilterJson;
    }

    public FAFDataQueryReviewFormPluginDTO setOriginFilterJson(String originFilterJson) {
        this.originFilterJson = originFilterJson;
        return this;
    }

    public String getFilterGridColumn() {
        return filterGridColumn;
    }

    public FAFDataQueryReviewFormPluginDTO setFilterGridColumn(String filterGridColumn) {
        this.filterGridColumn = filterGridColumn;
        return this;
    }

    public boolean isAutoSearch() {
        return autoSearch;
    }

    public FAFDataQueryReviewFormPluginDTO setAutoSearch(boolean autoSearch) {
        this.autoSearch = autoSearch;
        return this;
    }

    public String getDataServiceFilterJson() {
        return dataServiceFilterJson;
    }

    /**
     * Unlike the other setters this returns void, so it cannot sit in the middle of a setter
     * chain.
     */
    public void setDataServiceFilterJson(String dataServiceFilterJson) {
        this.dataServiceFilterJson = dataServiceFilterJson;
    }
}
