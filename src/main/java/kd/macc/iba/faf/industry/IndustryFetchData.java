/*
 * Builds the market data fetch tasks of one sync run and prepares the statement rows the service
 * returns. fetchIndData and fetchReportData make one task per listed company for a date: the
 * company's number is its stock code, the date's month picks the analysis period (ymonth) and the
 * granularity (December annual Y, other months single quarter Q). setReportData copies a report
 * task's company, period and industry onto each row of a statement result, so that
 * DaasAdapter.ReportResultHandler can store and log the rows.
 */
package kd.macc.iba.faf.industry;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.enums.SyncDataLogStatusEnum;
import kd.macc.iba.faf.industry.entity.DaasIndTask;
import kd.macc.iba.faf.industry.entity.DaasReportTask;
import kd.macc.iba.faf.industry.entity.DaasTask;
import kd.macc.iba.faf.industry.service.TaskCreator;

public class IndustryFetchData {

    private static final int PAGE_INDEX = 1;
    private static final int LIMIT = 100;

    /** The indicator tasks of the companies for the date, one per company. */
    public static List<DaasIndTask> fetchIndData(Date date, List<Long> companyIds, DynamicObject industry,
                                                 String industryNum, String industryName, String pluginName) {
        return createTasks(date, companyIds, industry, pluginName,
                (stockCode, period, company, fdreport, granularity, runPage, ind, plugin) -> {
                    DaasIndTask task = new DaasIndTask();
                    task.setCompanyName(company.getString("name"));
                    task.setIndustryNum(industryNum);
                    task.setIndustryName(industryName);
                    return fill(task, stockCode, period, company, fdreport, granularity, runPage, ind);
                });
    }

    /** The financial-report tasks of the companies for the date, one per company. */
    public static List<DaasReportTask> fetchReportData(Date date, List<Long> companyIds, DynamicObject industry,
                                                       String industryNum, String industryName, String pluginName) {
        return createTasks(date, companyIds, industry, pluginName,
                (stockCode, period, company, fdreport, granularity, runPage, ind, plugin) ->
                        fill(new DaasReportTask(), stockCode, period, company, fdreport, granularity, runPage, ind));
    }

    /**
     * Puts the task's company, period, industry, granularity and run values on every row of the
     * result's data that lacks them; values the service sent are kept. A null result or task
     * changes nothing.
     */
    public static void setReportData(JSONObject result, DaasReportTask task) {
        if (result == null || task == null) {
            return;
        }
        JSONArray data = result.getJSONArray("data");
        if (data == null) {
            return;
        }
        DynamicObject company = task.getCompany();
        DynamicObject industry = task.getIndustry();
        for (int i = 0; i < data.size(); i++) {
            JSONObject row = data.getJSONObject(i);
            row.putIfAbsent("companyName", company == null ? "" : Optional.ofNullable(company.getString("name")).orElse(""));
            row.putIfAbsent("status", SyncDataLogStatusEnum.SUCCESS.getValue());
            row.putIfAbsent("runPage", Optional.ofNullable(task.getRunPage()).orElse(""));
            row.putIfAbsent("startTime", Optional.ofNullable(task.getStartTime()).orElse(new Date()));
            row.putIfAbsent("endTime", new Date());
            row.putIfAbsent("granularity", task.getGranularity());
            row.putIfAbsent("period", Optional.ofNullable(task.getCurrentPeriod()).orElse(new DynamicObject()));
            row.putIfAbsent("industryNum", industry == null ? "" : Optional.ofNullable(industry.getString("number")).orElse(""));
            row.putIfAbsent("industryName", industry == null ? "" : Optional.ofNullable(industry.getString("name")).orElse(""));
            row.putIfAbsent("industry", Optional.ofNullable(industry).orElse(new DynamicObject()));
            row.putIfAbsent("company", Optional.ofNullable(company).orElse(new DynamicObject()));
        }
    }

    private static <T extends DaasTask> List<T> createTasks(Date date, List<Long> companyIds, DynamicObject industry,
                                                            String pluginName, TaskCreator<T> creator) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int ymonth = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("iba_analysisperiod",
                new QFilter("ymonth", "=", ymonth).toArray());
        if (period == null) {
            throw new KDBizException(String.format("没有%s的分析期间。", ymonth));
        }
        String fdreport = new SimpleDateFormat("yyyy-MM-dd").format(date);
        String granularity = calendar.get(Calendar.MONTH) == Calendar.DECEMBER ? "Y" : "Q";
        DynamicObject[] companies = BusinessDataServiceHelper.load("iba_listed_company", "id,number,name",
                new QFilter("id", "in", companyIds).toArray());
        List<T> tasks = new ArrayList<>(companies.length);
        for (DynamicObject company : companies) {
            tasks.add(creator.createTask(company.getString("number"), period, company, fdreport, granularity,
                    pluginName, industry, pluginName));
        }
        return tasks;
    }

    private static <T extends DaasTask> T fill(T task, String stockCode, DynamicObject period, DynamicObject company,
                                               String fdreport, String granularity, String runPage, DynamicObject industry) {
        task.setStockCode(stockCode);
        task.setCurrentPeriod(period);
        task.setCompany(company);
        task.setFdreport(fdreport);
        task.setGranularity(granularity);
        task.setRunPage(runPage);
        task.setIndustry(industry);
        task.setPageIndex(PAGE_INDEX);
        task.setLimit(LIMIT);
        task.setStartTime(new Date());
        return task;
    }
}
