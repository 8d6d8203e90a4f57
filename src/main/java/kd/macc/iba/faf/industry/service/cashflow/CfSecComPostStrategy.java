/*
 * Runs six remote report requests for one task and saves every response before returning all of
 * them in request order. The "granularity" value in paramMap picks between the annual paths and
 * the Sq paths. The "headers", "params" and "task" values are shared unchanged by all six post and
 * save steps. Nothing runs in parallel: each post, save and add finishes before the next request
 * begins.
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
 * 证券公司现金流量表
 */
public class CfSecComPostStrategy implements CashFlowStrategyService {
    private static final Log log = LogFactory.getLog(CfSecComPostStrategy.class);
    @Override
    public List<JSONObject> reportExecute(Map<String,Object> paramMap) {
        // Initial capacity 0 only delays allocation until the first add. A complete run still
        // leaves six entries here.
        List<JSONObject> result = new ArrayList<>(0);
        // A null granularity is fine, because the test compares the literal "Y" against it, and it
        // leads to the quarterly requests. A non-String value throws ClassCastException at this
        // cast.
        String granularity = (String)paramMap.get("granularity");
        //年报
        if("Y".equals(granularity)){
            // The same headers and params objects from paramMap are used for all six requests. Bad
            // types under those keys fail at the cast, before the post is sent.
            JSONObject jsonObject = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/scCashFlow",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            // The response is saved against the task before it is added to result. A failure here
            // ends the method with no list returned, and earlier saves are not undone.
            IndustryFetchData.setReportData(jsonObject,(DaasReportTask)paramMap.get("task"));
            result.add(jsonObject);
            // The next five requests use the base annual path with the suffixes Cce, Ci, Ia, Oa
            // and Si. Each response takes the next list index, 1 to 5.
            JSONObject jsonCce = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/scCashFlowCce",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonCce,(DaasReportTask)paramMap.get("task"));
            result.add(jsonCce);
            JSONObject jsonCi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/scCashFlowCi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonCi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonCi);
            JSONObject jsonIa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/scCashFlowIa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonIa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonIa);
            JSONObject jsonOa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/scCashFlowOa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonOa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonOa);
            JSONObject jsonSi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/scCashFlowSi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSi);
        }
        else{
            // Taken for any granularity except exactly "Y", including "y" and null. It repeats the
            // annual sequence on the Sq paths in the same suffix order, so index meanings match
            // across the two branches.
            JSONObject jsonQuarter = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/scSqCashFlow",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonQuarter,(DaasReportTask)paramMap.get("task"));
            result.add(jsonQuarter);
            JSONObject jsonSqCce = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/scSqCashFlowCce",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqCce,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqCce);
            JSONObject jsonSqCi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/scSqCashFlowCi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqCi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqCi);
            JSONObject jsonSqIa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/scSqCashFlowIa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqIa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqIa);
            JSONObject jsonSqOa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/scSqCashFlowOa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqOa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqOa);
            // This is the sixth and last request in the quarterly branch, so its response ends up
            // at index 5.
            JSONObject jsonSqSi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/scSqCashFlowSi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqSi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqSi);
        }
        // The list is reached only after all six requests and saves succeed, and it is handed back
        // without copying.
        return result;
    }
}
