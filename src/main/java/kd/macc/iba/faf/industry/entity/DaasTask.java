/*
 * Contract for one remote fetch task, holding the stock code, period, company, industry and paging
 * values that task builders set and processors read through paired accessors.
 */
package kd.macc.iba.faf.industry.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public interface DaasTask {
    // 获取股票代码
    String getStockCode();

    // 获取粒度
    String getGranularity();

    String getFdreport();

    int getPageIndex();

    int getLimit();

    // 获取当前处理周期
    DynamicObject getCurrentPeriod();

    // 获取任务开始时间
    Date getStartTime();

    String getRunPage();

    // 获取任务状态
    int getStatus();

    DynamicObject getCompany();
    DynamicObject getIndustry();

    void setGranularity(String granularity) ;
    void setFdreport(String fdreport);
    void setPageIndex(int pageIndex);
    void setLimit(int limit) ;
    void setRunPage(String runPage);
    void setStartTime(Date startTime);

    void setIndustry(DynamicObject industry);

    void setCompany(DynamicObject company);

    void setStockCode(String stockCode);
    void setCurrentPeriod(DynamicObject currentPeriod);


    // 获取任务类型
    default String getTaskType() {
        // Uses the implementing class's simple name, so a DaasReportTask reports "DaasReportTask"
        // without overriding this.
        return this.getClass().getSimpleName();
    }
}
