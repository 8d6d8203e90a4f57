/*
 * Connects the diagnosis chat to the GAI platform. chat runs a task flow and pushes each streamed
 * chat message to the client through SseMsgSender. prompt streams a prompt completion to a
 * consumer that the caller supplies. stopChat asks the GaiService business service to halt a
 * session, and existsPromptNumber checks whether a prompt record exists. chat and prompt share one
 * error policy: any error in the stream becomes a KDBizException that is logged and rethrown, so
 * callers only ever deal with that one exception type from them.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.function.Consumer;

import kd.ai.sdk.SDKClient;
import kd.ai.sdk.model.agent.AgentMessage;
import kd.ai.sdk.model.agent.RunFlowRequest;
import kd.ai.sdk.model.prompt.PromptMessage;
import kd.ai.sdk.model.prompt.PromptRequest;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.diagnosis.chat.SseMsgSender;

public class GaiProcessHelper {

	private final static Log log = LogFactory.getLog(GaiProcessHelper.class);

	/**
	 * Runs the task flow numbered processNumber and returns only after the whole message stream
	 * has been consumed. The request carries the current request's trace id along with the
	 * session, query and parameters.
	 */
	public static void chat(String chatSessionId, String processNumber, String userInput,
			Map<String, String> inputParamMap) {
		try {
			SDKClient client = SDKClient.create();
			RunFlowRequest flowRequest = RunFlowRequest.builder()
					.traceId(RequestContext.get().getTraceId())
					.sessionId(chatSessionId)
					.flowNumber(processNumber)
					.query(userInput)
					.params(inputParamMap)
					.build();
			log.info("invoke GaiService chat param: {}", SerializationUtils.toJsonString(flowRequest));
			// Messages that are neither chat nor error are ignored. An error message ends the
			// iteration, because the exception thrown inside the lambda leaves forEach.
			client.getAgentService().runFlow(flowRequest).forEach(agentMessage -> {
				if (agentMessage.isChat()) {
					String message = ((AgentMessage.ChatData) agentMessage.getData()).getMessage();
					SseMsgSender.sendTaskFlowMsg(message);
				} else if (agentMessage.isError()) {
					// The generic text is always kept, and the service's description is appended
					// after a colon only when error data exists and its description is non-empty.
					String errorDesc = "调用任务流异常";
					if (agentMessage.getErrorData() != null) {
						String desc = agentMessage.getErrorData().getDesc();
						if (StringUtils.isNotEmpty(desc)) {
							errorDesc += ": " + desc;
						}
					}
					throw new KDBizException(new ErrorCode("", errorDesc));
				}
			});
			log.info("invoke GaiService chat end");
		} catch (KDBizException e) {
			log.error("invoke GaiService chat error", e);
			throw e;
		} catch (Exception e) {
			log.error("invoke GaiService chat error", e);
			throw new KDBizException(e, new ErrorCode("", "调用任务流异常"));
		}
	}

	/**
	 * Best effort: any Exception from the dispatch call is logged and swallowed, so stopping a
	 * session does not throw an Exception to the caller.
	 */
	public static void stopChat(String chatSessionId) {
		try {
			JSONObject bizParamsJo = new JSONObject();
			bizParamsJo.put("sessionId", chatSessionId);
			String paramJson = bizParamsJo.toJSONString();
			log.info("invoke GaiService stopChat param: {}", paramJson);
			String agentResult = (String) DispatchServiceHelper.invokeBizService("ai", "gai",
					"GaiService", "stopChat", new Object[] { paramJson });
			log.info("invoke GaiService stopChat result: {}", agentResult);
		} catch (Exception e) {
			log.error("invoke GaiService stopChat error", e);
		}
	}

	/**
	 * Requests a streamed completion for the prompt numbered promptNumber and hands each
	 * successful message to promptMessageConsumer in arrival order, returning after the stream
	 * ends.
	 */
	public static void prompt(String chatSessionId, String promptNumber,
							 String userInput, Map<String, String> varParams, Consumer<PromptMessage> promptMessageConsumer) {
		try {
			SDKClient client = SDKClient.create();
			PromptRequest request = PromptRequest.builder()
					.stream(true)
					.sessionId(chatSessionId)
					.promptNumber(promptNumber)
					.input(userInput)
					.varParams(varParams)
					.build();
			log.info("invoke GaiService prompt param: {}", SerializationUtils.toJsonString(request));
			client.getPromptService().createCompletionStream(request).forEach(promptMessage -> {
				// An error code of "0" marks a normal message. Any other code, including null,
				// aborts the stream, with the service's message appended when it is non-empty. An
				// exception thrown by the consumer also leaves the loop and is wrapped below
				// unless it is already a KDBizException.
				if ("0".equals(promptMessage.getErrCode())) {
					promptMessageConsumer.accept(promptMessage);
				} else {
					String errorDesc = "调用提示词异常";
					if (StringUtils.isNotEmpty(promptMessage.getErrMsg())) {
						errorDesc += ": " + promptMessage.getErrMsg();
					}
					throw new KDBizException(new ErrorCode("", errorDesc));
				}
			});
			log.info("invoke GaiService prompt end");
		} catch (KDBizException e) {
			log.error("invoke GaiService prompt error", e);
			throw e;
		} catch (Exception e) {
			log.error("invoke GaiService prompt error", e);
			throw new KDBizException(e, new ErrorCode("", "调用提示词异常"));
		}
	}

    /**
     * Returns false for a null or empty number without querying; otherwise it checks for a
     * gai_prompt row whose number equals it.
     */
    public static boolean existsPromptNumber(String promptNumber) {
		if (StringUtils.isEmpty(promptNumber)) {
			return false;
		}
		QFilter numberQFilter = new QFilter("number", "=", promptNumber);
		return QueryServiceHelper.exists("gai_prompt", numberQFilter.toArray());
    }
}
