/*
 * Runs the risk attribution analysis tool called from a GPT action and reports progress into a
 * chat session. It reads the `iba` app parameter `environment` for the current org, which defaults
 * to "1" when it is absent or blank. For "0" or "1" it sends the analysis parameters through the
 * "AscribeAnalysis" strategy, then hands the converted map to `RiskIndexAttributionAction`. Any
 * failure marks the chain-thinking step as stopped, posts an error to the chat and is rethrown as
 * a `KDBizException`.
 */
package kd.macc.iba.indexrisk.ascribe;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.iba.attribution.RiskIndexAttributionAction;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfo;
import kd.macc.iba.diagnosis.chat.ChatMsgSender;
import kd.macc.iba.diagnosis.enums.ClassificationEnum;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.helper.ChainThinkingHelper;
import kd.macc.iba.diagnosis.msg.ErrorMessageFactory;
import kd.macc.iba.diagnosis.msg.ErrorMessageMsg;
import kd.macc.iba.helper.ConvertHelper;
import kd.macc.iba.indexrisk.StrategyFactory;
import kd.macc.iba.indexrisk.StrategyService;

/**
 * @description: <p>call the tool: 风险跳归因分析</p>
 */
public class AscribeAnalysisAction implements IGPTAction {

    private static final Log log = LogFactory.getLog(AscribeAnalysisAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
        // The parameters are serialized into the log in full before any check, so an empty call is
        // still recorded.
        log.info("action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));
        String analysisParams = inputParam.get("analysisParams");
        // With no analysis parameters it returns at once: no thinking message is sent and an empty
        // map is returned instead of the input.
        if (StringUtils.isEmpty(analysisParams)) {
            return new HashMap<>();
        }
        Map<String, Object> otherInput = new HashMap<>(8);
        String chatSessionId = inputParam.get("chatSessionId");
        // A missing `runId` or `identifyType` becomes "" so that the thinking messages and
        // `otherInput` never carry null for them.
        String runId = (String) Optional.ofNullable(inputParam.get("runId")).orElseGet(() -> "");
        String identifyType = (String) Optional.ofNullable(inputParam.get("identifyType")).orElseGet(() -> "");

        // The same `thinkInfo` is reused by `sendErrorThinkingMsg`, which flips it to finished
        // with an error description, so a failure updates this one intent step rather than adding
        // a new one.
        ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.INTENT, ClassificationEnum.MANAGEMENT_DIAGNOSIS.getBridge());
        ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId, runId, thinkInfo);

        otherInput.put("chatSessionId", chatSessionId);
        otherInput.put("runId", runId);
        otherInput.put("identifyType", identifyType);
        otherInput.put("userId", RequestContext.get().getCurrUserId());
        boolean errorSent = false;
        try {
            // Parameters are loaded per app and per current org, so different orgs can choose
            // different branches of the switch below.
            AppParam param = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), Long.valueOf(RequestContext.get().getOrgId()));
            Map<String, Object> stringObjectMap = SystemParamServiceHelper.loadAppParameterFromCache(param);
            String environment = "";
            if (stringObjectMap.containsKey("environment")) {
                environment = ConvertHelper.ObjectToStringConvert(stringObjectMap.get("environment"));
            }
            if (StringUtils.isEmpty(environment)) {
                environment = "1";
            }
            // Both "0" and "1" take the same path. Any other value, such as "2", is logged and
            // rejected.
            switch (environment) {
                case "1":
                case "0":
                    String AscribeAnalysis = "AscribeAnalysis";
                    StrategyService service = StrategyFactory.getStrategy(AscribeAnalysis);
                    // The strategy's result is converted to a string map, which becomes the whole
                    // input of the attribution action. `otherInput` supplies the session, run,
                    // identify type and user id.
                    Map<String, String> input = ConvertHelper.ObjectToMapConvert(service.execute(AscribeAnalysis, analysisParams, otherInput));
                    log.info("风险跳归因标品：AscribeAnalysisAction input {}", ConvertHelper.ObjectToJSONConvert(input).toJSONString());
                    RiskIndexAttributionAction attributionAction = new RiskIndexAttributionAction(input);
                    attributionAction.analysis();
                    break;
                default:
                    log.error("环境切换参数异常");
                    sendErrorThinkingMsg(chatSessionId, runId, thinkInfo);
                    ChatMsgSender.sendMsg(chatSessionId, "指标归因分析接口调用失败。");
                    errorSent = true;
                    // This exception is thrown inside the try block, so the `KDBizException`
                    // handler below also receives it and rethrows it at once.
                    throw new KDBizException(ResManager.loadKDString("环境切换参数异常。", "AscribeAnalysisAction_0", "macc-iba-business", new Object[0]));
            }
        } catch (KDBizException e) {
            if (errorSent) {
                throw e;
            }
            log.error("指标归因分析接口调用失败", e);
            sendErrorThinkingMsg(chatSessionId, runId, thinkInfo);
            ErrorCode errorCode = e.getErrorCode();
            // A code such as "10001" picks a prepared error message from `ErrorMessageFactory`.
            // With no code, the raw exception message is posted instead.
            String code = (String) Optional.ofNullable(errorCode.getCode()).orElse("");
            if (StringUtils.isEmpty(code)) {
                ChatMsgSender.sendMsg(chatSessionId, e.getMessage());
            } else {
                ErrorMessageMsg errorMessageMsg = ErrorMessageFactory.createErrorMessageMsg(code);
                ChatMsgSender.sendMsg(chatSessionId, errorMessageMsg);
            }
            // It is rethrown with the message only, so the caller no longer sees the original
            // error code.
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            log.error("指标归因分析接口调用失败", e);
            sendErrorThinkingMsg(chatSessionId, runId, thinkInfo);
            ChatMsgSender.sendMsg(chatSessionId, "指标归因分析接口调用失败。");
            throw new KDBizException(ResManager.loadKDString("指标归因分析接口调用失败。", "AdtributorIndexFetchHelper_2", "macc-iba-business", new Object[0]));
        }
        // On success the caller gets back the same input map it passed in.
        return inputParam;
    }

    /**
     * This mutates the shared `thinkInfo` and resends it, so the intent step shows as finished
     * with a stop message.
     */
    private void sendErrorThinkingMsg(String chatSessionId, String runId, ChainThinkInfo thinkInfo) {
        thinkInfo.setDesc("调用异常，停止生成");
        thinkInfo.setFinished(true);
        ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId, runId, thinkInfo);
    }

}
