/*
 * Fetches a general-enterprise balance sheet as five POST calls, one per section named in the
 * endpoint paths: current assets, current debt, non-current assets, non-current debt and owner
 * equity. The list returns the responses in that order, and each one goes with the task to
 * IndustryFetchData.setReportData before it is added.
 */
package kd.macc.iba.faf.industry.service.balancesheet;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.industry.BsStrategyService;
import kd.macc.iba.faf.industry.IndustryFetchData;
import kd.macc.iba.faf.industry.IndustryUtil;
import kd.macc.iba.faf.industry.entity.DaasReportTask;

public class BsGeneralPostStrategy implements BsStrategyService {
    private static final Log log = LogFactory.getLog(BsGeneralPostStrategy.class);

    /**
     * params must map headers and params to JSONObject and task to a DaasReportTask, or the casts
     * throw ClassCastException; all five calls reuse the same headers and body.
     */
    @Override
    public List<JSONObject> reportExecute(Map<String, Object> params) {
        List<JSONObject> result = new ArrayList<>(0);
        // 调用 API 获取数据
        JSONObject dataOne = IndustryUtil.httpPost("https://api.example/listedFdataServer/finReportStdn/entBalanceFlowAssets", (JSONObject) params.get("headers"), (JSONObject) params.get("params"));
        IndustryFetchData.setReportData(dataOne,(DaasReportTask) params.get("task"));
        result.add(dataOne);
        JSONObject dataTwo = IndustryUtil.httpPost("https://api.example/listedFdataServer/finReportStdn/entBalanceFlowDebt", (JSONObject) params.get("headers"), (JSONObject) params.get("params"));
        IndustryFetchData.setReportData(dataTwo,(DaasReportTask) params.get("task"));
        result.add(dataTwo);
        JSONObject dataThree = IndustryUtil.httpPost("https://api.example/listedFdataServer/finReportStdn/entBalanceNonFlowAssets", (JSONObject) params.get("headers"), (JSONObject) params.get("params"));
        IndustryFetchData.setReportData(dataThree,(DaasReportTask) params.get("task"));
        result.add(dataThree);
        // The calls run in sequence, and if any throws, the exception leaves the method and the
        // responses already gathered are dropped, so only a full five-entry list is ever returned.
        JSONObject dataFour = IndustryUtil.httpPost("https://api.example/listedFdataServer/finReportStdn/entBalanceNonFlowDebt", (JSONObject) params.get("headers"), (JSONObject) params.get("params"));
        IndustryFetchData.setReportData(dataFour,(DaasReportTask) params.get("task"));
        result.add(dataFour);
        JSONObject dataFive = IndustryUtil.httpPost("https://api.example/listedFdataServer/finReportStdn/entBalanceOwnerEquity", (JSONObject) params.get("headers"), (JSONObject) params.get("params"));
        IndustryFetchData.setReportData(dataFive,(DaasReportTask) params.get("task"));
        result.add(dataFive);
        return result;
    }


}
