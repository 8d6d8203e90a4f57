/*
 * Fetches one run's cash flow data by sending six POST requests in a fixed order and passing each
 * JSON response to IndustryFetchData.setReportData before returning it. Everything comes from
 * paramMap: "granularity" picks the annual or quarterly set of paths, "headers" and "params" go to
 * every IndustryUtil.httpPost call, and "task" goes to every setReportData call. The requests run
 * one after another on the calling thread. The returned list keeps the responses in the order they
 * were fetched.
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
 * 商业银行现金流量表：发送请求并将数据落库
 */
public class CfComBanksPostStrategy implements CashFlowStrategyService {
    private static final Log log = LogFactory.getLog(CfComBanksPostStrategy.class);
    @Override
    public List<JSONObject> reportExecute(Map<String,Object> paramMap) {
        // Only the branch below fills this list, so a run in which no call throws returns exactly
        // six entries. Each entry is whatever httpPost returned, with no check.
        List<JSONObject> result = new ArrayList<>();
        // The cast throws ClassCastException if the entry is not a String. A missing entry gives
        // null, and because equals is called on the literal "Y", null goes to the else branch
        // instead of throwing.
        String granularity = (String)paramMap.get("granularity");
        //年报
        if("Y".equals(granularity)){
            // Headers and params are read from paramMap again for each request, so all six
            // requests get the same two objects rather than copies.
            JSONObject jsonObject = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/bkCashFlow",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            // The response is stored before it is added to result. If setReportData throws here,
            // this response is not returned and the later requests are never sent, while anything
            // stored earlier stays stored.
            IndustryFetchData.setReportData(jsonObject,(DaasReportTask)paramMap.get("task"));//数据落库
            result.add(jsonObject);
            // The next five requests repeat the same post, store and add steps with a path suffix.
            // The order Cce, Ci, Ia, Oa, Si fixes entries 1 to 5 of result.
            JSONObject jsonCce = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/bkCashFlowCce",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonCce,(DaasReportTask)paramMap.get("task"));
            result.add(jsonCce);
            JSONObject jsonCi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/bkCashFlowCi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonCi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonCi);
            JSONObject jsonIa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/bkCashFlowIa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonIa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonIa);
            JSONObject jsonOa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/bkCashFlowOa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonOa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonOa);
            JSONObject jsonSi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/bkCashFlowSi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSi);
        }
        else{
            // Any granularity other than exactly "Y" lands here, for example "Q", "y" or null.
            // This branch repeats the annual steps against the Sq paths, so the list again holds
            // six entries with the base quarterly response at index 0.
            JSONObject jsonQuarter = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/bkSqCashFlow",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonQuarter,(DaasReportTask)paramMap.get("task"));
            result.add(jsonQuarter);
            JSONObject jsonSqCce = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/bkSqCashFlowCce",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqCce,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqCce);
            JSONObject jsonSqCi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/bkSqCashFlowCi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqCi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqCi);
            JSONObject jsonSqIa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/bkSqCashFlowIa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqIa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqIa);
            JSONObject jsonSqOa = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/bkSqCashFlowOa",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqOa,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqOa);
            JSONObject jsonSqSi = IndustryUtil.httpPost(
                    "https://api.example/listedFdataServer/finReportStdn/bkSqCashFlowSi",
                    (JSONObject)paramMap.get("headers"),(JSONObject)paramMap.get("params"));
            IndustryFetchData.setReportData(jsonSqSi,(DaasReportTask)paramMap.get("task"));
            result.add(jsonSqSi);
        }
        // The list is returned as built, and the caller can change it. For "Y", index 0 is the
        // base annual response and index 5 is the Si response.
        return result;
    }
}
