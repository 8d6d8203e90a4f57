/*
 * Fetches an insurer's balance sheet as three POST calls, one per section named in the endpoint
 * paths (assets, debt, owner equity), and returns the responses in that order. Each response is
 * passed with the task to IndustryFetchData.setReportData before it is collected.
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

public class BsInsurComPostStrategy implements BsStrategyService {
    private static final Log log = LogFactory.getLog(BsInsurComPostStrategy.class);

    /**
     * params must map headers and params to JSONObject and task to a DaasReportTask, or the casts
     * throw ClassCastException; every call sends the same headers and body.
     */
    @Override
    public List<JSONObject> reportExecute(Map<String, Object> params) {
        List<JSONObject> result = new ArrayList<>(0);// 调用 API 获取数据
        JSONObject dataOne = IndustryUtil.httpPost("https://api.example/listedFdataServer/finReportStdn/insBalanceAssets", (JSONObject) params.get("headers"), (JSONObject) params.get("params"));
        IndustryFetchData.setReportData(dataOne,(DaasReportTask) params.get("task"));
        result.add(dataOne);
        // The calls run in sequence, and if one throws, the exception leaves the method and the
        // responses gathered so far are dropped.
        JSONObject dataTwo = IndustryUtil.httpPost("https://api.example/listedFdataServer/finReportStdn/insBalanceDebt", (JSONObject) params.get("headers"), (JSONObject) params.get("params"));
        IndustryFetchData.setReportData(dataTwo,(DaasReportTask) params.get("task"));
        result.add(dataTwo);
        JSONObject dataThree = IndustryUtil.httpPost("https://api.example/listedFdataServer/finReportStdn/insBalanceOwnerEquity", (JSONObject) params.get("headers"), (JSONObject) params.get("params"));
        IndustryFetchData.setReportData(dataThree,(DaasReportTask) params.get("task"));
        result.add(dataThree);
        return result;
    }


}
