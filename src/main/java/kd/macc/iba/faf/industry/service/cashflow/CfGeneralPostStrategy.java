/*
 * Collects six JSON reports from the remote report service and stores each one against the
 * DaasReportTask found in paramMap under "task". The "granularity" entry decides whether the
 * annual paths or the Sq paths are posted to. Every request gets the same "headers" and "params"
 * objects. Each response is stored first and then appended, so storage and the returned list
 * follow the same order.
 */
package kd.macc.iba.faf.industry.service.cashflow;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.industry.CashFlowStrategyService;
import kd.macc.iba.faf.industry.IndustryFetchData;
import kd.macc.iba.faf.industry.IndustryUtil;
import kd.macc.iba.faf.industry.entity.DaasReportTask;

/**
 * 一般工商企业现金流量表：发送请求并将数据落库
 */
public class CfGeneralPostStrategy implements CashFlowStrategyService {
    private static final Log log = LogFactory.getLog(CfGeneralPostStrategy.class);
    @Override
    public List<JSONObject> reportExecute(Map<String,Object> paramMap) {
        // This list starts empty and grows to six when every request and store succeeds. It is the
        // only value that reaches the caller.
        List<JSONObject> result = new ArrayList<>();
        // The comparison below matches only the exact string "Y". A null or missing granularity
        // therefore falls through to the quarterly requests and does not raise
        // NullPointerException.
        String granularity = (String)paramMap.get("granularity");
        //年报
        if("Y".equals(granularity)){
            // The cast of headers and params to JSONObject throws ClassCastException if the caller
            // put another type under those keys. That would happen before any request is sent.
            JSONObject jsonObject = IndustryUtil.httpPost(
                     "https://api.example/listedFdataServer/finReportStdn/entCashFlow",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            // Storage always uses the same task object taken from paramMap for all six responses.
            // A null task is passed through unchanged.
            IndustryFetchData.setReportData(jsonObject,(DaasReportTask)paramMap.get("task"));//数据落库
            result.add(jsonObject);
            // From here on each block posts to the base path plus one suffix, stores the response
            // and appends it. If any step throws, the method stops with no partial list returned,
            // but the responses already stored remain.
            JSONObject jsonCce = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/entCashFlowCce",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonCce,(DaasReportTask)paramMap.get("task"));
            result.add(jsonCce);
            JSONObject jsonCi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/entCashFlowCi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonCi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonCi);
            JSONObject jsonIa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/entCashFlowIa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonIa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonIa);
            JSONObject jsonOa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/entCashFlowOa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonOa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonOa);
            JSONObject jsonSi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/entCashFlowSi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSi);
        }
        else{
            // This branch runs for every granularity except "Y". It posts to the six Sq paths in
            // the same suffix order as the annual branch, so index positions in result mean the
            // same thing in both cases.
            JSONObject jsonQuarter = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/entSqCashFlow",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonQuarter,(DaasReportTask)paramMap.get("task"));
            result.add(jsonQuarter);
            JSONObject jsonSqCce = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/entSqCashFlowCce",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqCce,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqCce);
            JSONObject jsonSqCi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/entSqCashFlowCi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqCi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqCi);
            JSONObject jsonSqIa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/entSqCashFlowIa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqIa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqIa);
            JSONObject jsonSqOa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/entSqCashFlowOa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqOa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqOa);
            // This is the last quarterly request. After it succeeds, result holds six entries,
            // from the base Sq response at index 0 to this one at index 5.
            JSONObject jsonSqSi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/entSqCashFlowSi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqSi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqSi);
        }
        // The return line is reached only when all six posts and stores complete. The caller gets
        // the list itself, not a copy.
        return result;
        }
    }
