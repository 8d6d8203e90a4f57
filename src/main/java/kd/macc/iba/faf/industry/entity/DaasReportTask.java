/*
 * One financial-report fetch: the statements of one listed company (stock code) for one report
 * date and period, at one granularity (Y annual, Q single quarter), built by IndustryFetchData and
 * run by DaasAdapter.ReportProcessor.
 */
package kd.macc.iba.faf.industry.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds the same DaasTask values as DaasIndTask, without the name fields. setReportData reads
 * company and industry from it and puts empty strings or empty objects on rows when they are null.
 */
public class DaasReportTask implements DaasTask {

    private String stockCode;
    /**
     * When passed to plQuery, "Y" makes it read the annual Profit statement and any other value
     * makes it read the single-quarter SqProfit one.
     */
    private String granularity;
    private String fdreport;
    /**
     * Posted as page_index; fill sets it to 1 and limit to 100.
     */
    private int pageIndex;
    private int limit;
    /**
     * Copied onto each result row as period, or an empty object when null.
     */
    private DynamicObject currentPeriod;
    /**
     * Rows take it as startTime, or the current time when it is null.
     */
    private Date startTime;
    /**
     * Rows take it as runPage, or an empty string when it is null.
     */
    private String runPage;
    private int status;
    /**
     * Its name fills companyName on rows that lack one.
     */
    private DynamicObject company;
    private DynamicObject industry;

    @Override
    public String getStockCode() {
        return stockCode;
    }

    @Override
    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }

    @Override
    public String getGranularity() {
        return granularity;
    }

    @Override
    public void setGranularity(String granularity) {
        this.granularity = granularity;
    }

    @Override
    public String getFdreport() {
        return fdreport;
    }

    @Override
    public void setFdreport(String fdreport) {
        this.fdreport = fdreport;
    }

    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public DynamicObject getCurrentPeriod() {
        return currentPeriod;
    }

    @Override
    public void setCurrentPeriod(DynamicObject currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public String getRunPage() {
        return runPage;
    }

    @Override
    public void setRunPage(String runPage) {
        this.runPage = runPage;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public DynamicObject getCompany() {
        return company;
    }

    @Override
    public void setCompany(DynamicObject company) {
        this.company = company;
    }

    @Override
    public DynamicObject getIndustry() {
        return industry;
    }

    @Override
    public void setIndustry(DynamicObject industry) {
        this.industry = industry;
    }
}
