/*
 * Handles a trend-analysis GPT action. It logs the request and reports an intent-analysis thinking
 * step to the chat session. It then builds the metric query JSON from the input map and starts the
 * metric query with it.
 */
package kd.macc.iba.trend;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfo;
import kd.macc.iba.diagnosis.enums.ClassificationEnum;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.helper.ChainThinkingHelper;
import kd.macc.iba.diagnosis.helper.MetricInitiateUtil;

/**
 * @description 趋势分析入口
 */
public class TrendAnalysisAction implements IGPTAction {

    private static final Log log = LogFactory.getLog(TrendAnalysisAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
        log.info("action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));
        // 构造参数，把参数转为json，调用智能体
        String chatSessionId = inputParam.get("chatSessionId");
        String runId = inputParam.get("runId");
        // 意图分析
        ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.INTENT, ClassificationEnum.MANAGEMENT_DIAGNOSIS.getBridge());
        // The thinking-finished message goes out before any parameter lookup, so the session shows
        // the intent step even if building the query fails later.
        ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId, runId, thinkInfo);
        // 构造参数
        JSONObject jsonObject = TrendJsonBuilder.buildJSONObj(inputParam);
        // When analysisParams is missing or empty, buildJSONObj yields an empty object, and that
        // empty object is still passed to the query.
        MetricInitiateUtil.metricQuery(jsonObject);
        // The caller gets back the same input map, not any query result.
        return inputParam;
    }

}
