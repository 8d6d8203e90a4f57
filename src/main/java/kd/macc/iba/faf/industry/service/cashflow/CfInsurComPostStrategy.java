/*
 * Posts the same request headers and body to six report paths in turn, saves each response through
 * IndustryFetchData.setReportData for the task given in paramMap, and returns the responses.
 * paramMap must hold "granularity", "headers", "params" and "task". Exactly "Y" selects the annual
 * paths, and any other value selects the Sq paths. Calls are strictly sequential, each save
 * finishing before the next request starts.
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
 * 保险企业现金流量表
 */
public class CfInsurComPostStrategy implements CashFlowStrategyService {
    private static final Log log = LogFactory.getLog(CfInsurComPostStrategy.class);
    @Override
    public List<JSONObject> reportExecute(Map<String,Object> paramMap) {
        // The list starts with capacity 0, so the first add allocates the backing array. This does
        // not affect the result, which still reaches six entries on a full run.
        List<JSONObject> result = new ArrayList<>(0);
        // If the value under "granularity" is not a String, the method throws ClassCastException
        // before any request. A null value is allowed and selects the quarterly branch.
        String granularity = (String)paramMap.get("granularity");
        //年报
        if("Y".equals(granularity)){
            // Every request takes its headers and params straight from paramMap. A change made to
            // those objects during one call would therefore be seen by the next ones.
            JSONObject jsonObject = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/insCashFlow",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            // Saving comes before appending. An exception from this call leaves the response out
            // of the returned list and stops the remaining requests, while earlier saves are kept.
            IndustryFetchData.setReportData(jsonObject,(DaasReportTask)paramMap.get("task"));
            result.add(jsonObject);
            // The other five annual paths add the suffixes Cce, Ci, Ia, Oa and Si in that order.
            // That order fixes list indexes 1 through 5.
            JSONObject jsonCce = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/insCashFlowCce",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonCce,(DaasReportTask)paramMap.get("task"));
            result.add(jsonCce);
            JSONObject jsonCi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/insCashFlowCi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonCi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonCi);
            JSONObject jsonIa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/insCashFlowIa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonIa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonIa);
            JSONObject jsonOa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/insCashFlowOa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonOa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonOa);
            JSONObject jsonSi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/insCashFlowSi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSi);
        }
        else{
            // Worked case: with granularity "H", the test above is false, so these six Sq requests
            // run. The result holds the base Sq response at index 0 and the SqSi response at index
            // 5.
            JSONObject jsonQuarter = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/insSqCashFlow",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonQuarter,(DaasReportTask)paramMap.get("task"));
            result.add(jsonQuarter);
            JSONObject jsonSqCce = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/insSqCashFlowCce",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqCce,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqCce);
            JSONObject jsonSqCi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/insSqCashFlowCi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqCi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqCi);
            JSONObject jsonSqIa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/insSqCashFlowIa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqIa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqIa);
            JSONObject jsonSqOa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/insSqCashFlowOa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqOa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqOa);
            // This is the final request of the quarterly branch. Its response is saved and
            // appended last, like the Si response in the annual branch.
            JSONObject jsonSqSi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/insSqCashFlowSi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqSi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqSi);
        }
        // The caller receives exactly six responses when nothing throws. The list is returned as
        // is, without a copy.
        return result;
    }
}
