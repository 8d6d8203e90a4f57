/*
 * Sorts a user question into one of the ClassificationEnum values, using either a type passed in
 * or the JSON the model wrote into prompt_output. invokeAction parses that output with
 * getClassifyType and picks the type by name match. For follow-ups it swaps in the model's
 * rewritten question and also stores it on the saved chat entries through questionUpdate. Both
 * return paths call sendChainThinking, so the intent step is closed even when nothing matched.
 */
package kd.macc.iba.diagnosis.classification;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfo;
import kd.macc.iba.diagnosis.enums.ClassificationEnum;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.helper.ChainThinkingHelper;
import kd.macc.iba.diagnosis.helper.ChatHistoryHelper;
import kd.macc.iba.diagnosis.helper.IndexTaskWorkflowHelper;

public class IndexClassificationAction implements IGPTAction {

	private static final Log log = LogFactory.getLog(IndexClassificationAction.class);

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
		log.info("action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));
		//初始化返回值
		Map<String, String> resultMap = new HashMap<>(8);
		String type = ClassificationEnum.OTHER.getValue();
		String input = inputParam.get("input");
		String chatSessionId = inputParam.get("chatSessionId");
		String prompt_output = inputParam.get("prompt_output");
		log.info("prompt_output: {}", prompt_output);
		String classifyType = inputParam.get("classifyType");
		String newQuestion = inputParam.get("newQuestion");
		String identifyType = inputParam.get("identifyType");
		String followUp = inputParam.get("followUp");
		String runId = inputParam.get("runId");


		JSONObject json = getClassifyType(prompt_output);
		// Neither a passed type nor parseable model JSON: OTHER is returned at once, and the
		// result then carries no newInput key.
		if (StringUtils.isEmpty(classifyType) && json.isEmpty()) {
			resultMap.put("type", type);
			sendChainThinking(runId, chatSessionId, type);
			log.info("action: {}, result: {}", action, SerializationUtils.toJsonString(resultMap));
			return resultMap;
		}
		// A type passed in by the caller wins over the model output; only when it is empty are
		// type and newQuestion taken from the JSON, and newQuestion is then replaced even by a
		// missing value.
		if (StringUtils.isEmpty(classifyType)) {
			classifyType = json.getString("type");
			newQuestion = json.getString("newQuestion");
		}

		//遍历枚举，根据枚举name匹配type
		for (ClassificationEnum en : ClassificationEnum.values()) {
			// Substring match in enum declaration order, first hit wins: a type text that contains
			// two enum names maps to the one declared earlier.
			if (StringUtils.isNotEmpty(classifyType) && classifyType.contains(en.getName())) {
				type = en.getValue();
				break;
			}
		}


		// The rewritten question is used only when followUp is set, the key
		// SendTypeClassificationAction fills with a quoted runId; otherwise the original input
		// passes through.
		if (StringUtils.isNotEmpty(newQuestion) && StringUtils.isNotEmpty(followUp)) {
			resultMap.put("newInput", newQuestion);
			questionUpdate(newQuestion, identifyType, runId);
		} else {
			resultMap.put("newInput", input);
		}
		resultMap.put("type", type);
		// 发送后端分类结束消息
		sendChainThinking(runId, chatSessionId, type);
		log.info("action: {}, result: {}", action, SerializationUtils.toJsonString(resultMap));

		return resultMap;
	}

	private JSONObject getClassifyType(String prompt_output){
		JSONObject jsonObject = new JSONObject();
        if (StringUtils.isEmpty(prompt_output)) {
            return jsonObject;
        }
		String result = IndexTaskWorkflowHelper.removeThinkInfo(prompt_output);
        try {
			// Takes the span from the first '{' to the last '}', so text around the object is
			// ignored; with no brace, substring gets index -1 and throws, and the caught error
			// leaves the empty object to be returned.
			int start = result.indexOf("{");
			int end = result.lastIndexOf("}");
			jsonObject = JSONObject.parseObject(result.substring(start, end + 1));
		} catch (Exception e) {
			log.error("wf_cwzdfx IndexClassificationAction getClassifyType error", e);
		}
		log.info("wf_cwzdfx IndexClassificationAction getClassifyType jsonObject {}", jsonObject);
		return jsonObject;
	}

	/**
	 * Writes newQuestion as changeInput into the first element of the content_tag array of each
	 * question or follow-up entry of runId, then updates the whole record; nothing happens if no
	 * record exists for identifyType.
	 */
	private void questionUpdate(String newQuestion, String identifyType, String runId) {
		DynamicObject chatHistoryDy = ChatHistoryHelper.loadDyByIdentifyType(identifyType);
		if (Objects.isNull(chatHistoryDy)) {
			return;
		}
		DynamicObjectCollection detailDyCol = chatHistoryDy.getDynamicObjectCollection("entryentity");
		List<DynamicObject> detailList = detailDyCol.stream().filter(chat -> runId.equals(chat.getString("runid"))).collect(Collectors.toList());
		for (DynamicObject chatDetailDy : detailList) {
			String msgtype = chatDetailDy.getString("msgtype");
			// 追问或者问题时修改问题
			if (!MsgTypeEnum.FOLLOW_UP.getValue().equals(msgtype) && !MsgTypeEnum.QUESTION.getValue().equals(msgtype)) {
				continue;
			}
			String content_tag = chatDetailDy.getString("content_tag");
			if (StringUtils.isEmpty(content_tag)) {
				continue;
			}
			JSONArray jsonArray = JSONObject.parseArray(content_tag);
			JSONObject jsonObject = jsonArray.getJSONObject(0);
			jsonObject.put("changeInput", newQuestion);
			// Only the first array element gains the key; getChatClearResult in
			// SendTypeClassificationAction reads changeInput back from there.
			chatDetailDy.set("content_tag", jsonArray.toJSONString());
		}
		log.info("IndexClassificationAction questionUpdate success");
		SaveServiceHelper.update(new DynamicObject[]{chatHistoryDy});

	}

	/**
	 * 发送问答对前问题分类结束的消息
	 * @param runId
	 * @param chatSessionId
	 * @param classification
	 */
	private void sendChainThinking(String runId, String chatSessionId, String classification) {
		// Marks the intent step finished with the label mapped from the classification value.
		ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.INTENT, ClassificationEnum.getBridgeByValue(classification));
		ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId, runId, thinkInfo);

		// 如果是指标分析或者综合分析，需再返回一条指标思考类别的消息给前台提示信息
		if (ClassificationEnum.INDEX_QUERY.getValue().equals(classification) ||
				ClassificationEnum.MANAGEMENT_DIAGNOSIS.getValue().equals(classification)) {
			ChainThinkingHelper.sendChainThinkingMsg(chatSessionId, ThinkCategoryType.INDEX);
		}
	}
}
