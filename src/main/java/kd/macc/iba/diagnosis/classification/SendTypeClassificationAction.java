/*
 * Entry step of the GPT flow for one user message: it checks the group license, opens a new run
 * and records the message before any analysis happens. invokeAction creates a runId, caches it per
 * identifyType, and decodes the input through getUserInput, which may copy an older run into a new
 * history record. It then saves the parameter and question entries, caches subscription flags per
 * runId and announces the intent step. When the input quotes an earlier run, getChatClearResult
 * rebuilds that run's final question and clarified dimensions as JSON and returns it as history.
 */
package kd.macc.iba.diagnosis.classification;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.diagnosis.cache.IndexRedis;
import kd.macc.iba.diagnosis.chat.ChatMsgSender;
import kd.macc.iba.diagnosis.chat.model.ChatHistory;
import kd.macc.iba.diagnosis.chat.model.ChatHistoryDetail;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.enums.SendTypeEnum;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.helper.ChainThinkingHelper;
import kd.macc.iba.diagnosis.helper.ChatHistoryHelper;
import kd.macc.iba.diagnosis.msg.MarkdownAgentMsg;
import kd.macc.iba.diagnosis.msg.TextAgentMsg;
import kd.macc.iba.diagnosis.utils.CommonUtil;
import kd.macc.iba.indexsubscription.IndexSubscriptionHelper;
import kd.macc.iba.util.FgptasLicenseUtil;

/**
 * 发送类型分类：校验license、保存会话记录并返回发送方式
 */
public class SendTypeClassificationAction implements IGPTAction {

	private static final Log log = LogFactory.getLog(SendTypeClassificationAction.class);

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
		log.info("action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));
		String chatSessionId = inputParam.get("chatSessionId");
		String identifyType = inputParam.get("identifyType");
		String operateType = inputParam.get("operateType");
		String inputStr = inputParam.get("input");
		Map<String, String> resultMap = new HashMap<>(8);

		// Without a license only hasLicense=false comes back; no runId is made and nothing is
		// saved, and hasLicense has already sent the license message to the chat.
		if (!hasLicense(chatSessionId)) {
			resultMap.put("hasLicense", "false");
			log.info("action: {}, result: {}", action, SerializationUtils.toJsonString(resultMap));
			return resultMap;
		}
		resultMap.put("hasLicense", "true");

		// 生成本次会话的runId
		String runId = CommonUtil.getUUID();
		// 将runId缓存
		IndexRedis.set("wf_cwzdfx_" + identifyType, runId);
		// 获取用户输入信息
		Map<String, String> inputInfo = getUserInput(inputStr, identifyType, chatSessionId);
		// 保存会话记录
		saveChatHistory(identifyType, chatSessionId, runId, inputInfo, inputParam);
		// 生成并缓存指标订阅信息
		try {
			// Subscription info is cached under IndexSubscription_ plus the new runId;
			// isTaskSchedule may be null, and any failure here, such as malformed analysisParams
			// JSON, is logged without stopping the run.
			Map<String, Object> indexSubscription = new HashMap<>(4);
			// 是否定时任务执行
			indexSubscription.put("isTaskSchedule", inputParam.get("isTaskSchedule"));
			// 判断是否是订阅执行
			String analysisParamsStr = inputParam.get("analysisParams");
			if (StringUtils.isNotEmpty(analysisParamsStr)) {
				JSONObject analysisParams = JSONObject.parseObject(inputParam.get("analysisParams"));
				indexSubscription.put("indexSubscriptionNumber", analysisParams.getString("indexSubscriptionNumber"));

			}
			IndexRedis.set("IndexSubscription_" + runId, JSON.toJSONString(indexSubscription));
		} catch (Exception e) {
			log.error("wf_cwzdfx 指标订阅信息缓存失败", e);
		}
		// 发送后端分析类型思考类别
		if(!("chat-report-download").equalsIgnoreCase(operateType)) {
            // Reached for every operate type except chat-report-download (case ignored), which
            // skips the intent step announcement.
            log.info("[report] operateType: " + operateType);
			ChainThinkingHelper.sendChainThinkingMsg(chatSessionId, ThinkCategoryType.INTENT);
		}
		// 组装返回结果
		resultMap.put("sendType", SendTypeEnum.QING.getType());
		resultMap.put("runId", runId);
		resultMap.put("analysisType", inputParam.get("analysisType"));
		resultMap.put("analysisParams", inputParam.get("analysisParams"));
		resultMap.put("input", inputInfo.get("input"));

		// 如果是引用历史问答，则获取历史的数据
		String historyRunId = inputInfo.get("runId");
		// Only the quote form of input yields a runId; that run's summary goes back as history and
		// the same id as followUp, the key IndexClassificationAction checks before using a
		// rewritten question.
		if (StringUtils.isNotEmpty(historyRunId)) {
			resultMap.put("history", getChatClearResult(identifyType, historyRunId));
			resultMap.put("followUp", historyRunId);
		}

		log.info("action: {}, result: {}", action, SerializationUtils.toJsonString(resultMap));
		return resultMap;
	}

	/**
	 * 判断license
	 *
	 * @param chatSessionId chatSessionId
	 * @return 是否具有license
	 */
	private boolean hasLicense(String chatSessionId) {
		LicenseCheckResult checkResult = FgptasLicenseUtil.checkGroupLicense();
		// A null license flag counts as no license.
		boolean hasLicense = checkResult.getHasLicense() != null && checkResult.getHasLicense();
		if (!hasLicense) {
			MarkdownAgentMsg markdownAgentMsg = new MarkdownAgentMsg();
			markdownAgentMsg.setContent(checkResult.getMsg());
			ChatMsgSender.sendMsg(chatSessionId, markdownAgentMsg);
		}
		return hasLicense;
	}

	/**
	 * 获取用户输入信息
	 * <pre>
	 *      1、若用户点击引用，则输入信息格式为：JSON(type、content)，其中type为"quote"，content为JSON(runId、oldInput、userInput)
	 *      2、若content中带collectType，则content为JSON(runId、collectType、input)，并复制对应的历史记录
	 *      3、若用户正常输入，则输入信息格式为：String, "..."
	 * </pre>
	 *
	 * @param input 用户输入的文字信息
	 * @param identifyType 会话标识
	 * @param chatSessionId 会话id
	 * @return 解析后的输入信息
	 */
	private Map<String, String> getUserInput(String input, String identifyType, String chatSessionId) {
		Map<String, String> result = new HashMap<>(8);
		result.put("input", input);
		// Only text beginning with '[' is read as JSON; anything else, including empty input,
		// comes back as-is under input.
		if (StringUtils.isEmpty(input) || !input.startsWith("[")) {
			return result;
		}
		try {
			ObjectMapper mapper = new ObjectMapper();
			// 解析JSON字符串
			JsonNode root = mapper.readTree(input);
			// 获取数组中的第一个元素
			JsonNode jsonNode = root.get(0);
			// 获取元素中的type字段和content字段
			JsonNode type = jsonNode.get("type");
			JsonNode content = jsonNode.get("content");
			// 否则，正常调用大模型
			if (content == null) {
				return result;
			}
			// Quote form, e.g.
			// [{"type":"quote","content":{"runId":"r1","oldInput":"a","userInput":"b"}}], gives
			// input b, oldInput a and runId r1; a missing field throws before any put, so the
			// catch leaves the raw text as input.
			if (type != null && type.asText().equals("quote")) {
				String runId = content.get("runId").asText();
				String oldInput = content.get("oldInput").asText();
				String userInput = content.get("userInput").asText();
				result.put("input", userInput);
				result.put("oldInput", oldInput);
				result.put("runId", runId);
				return result;
			}
			// Neither quote nor collect: content.userInput replaces the input, and no runId is
			// returned.
			if (content.get("collectType") == null || StringUtils.isEmpty(content.get("collectType").asText())) {
				result.put("input", content.get("userInput").asText());
				return result;
			}
			// Collect form: input is set before the copy, so if copying fails the catch still
			// returns content.input; no runId is returned, so this message is saved as a plain
			// question.
			result.put("input", content.get("input").asText());
			String runId = content.get("runId").asText();
			createAndInsertWithHistory(runId, content.get("collectType").asText(), identifyType, chatSessionId);
		} catch (Exception e) {
			log.error("getUserInput error", e);
		}
		return result;
	}

	/**
	 * 创建并插入带有历史记录的聊天信息
	 * 根据收藏类型查找订阅信息，确定历史记录的runId，
	 * 再将该runId对应的历史明细复制到本次会话的新历史记录中
	 * @param searchId 搜索ID，subscribe时为订阅编号，其他为runId
	 * @param collectType 收藏类型
	 * @param identifyType 识别类型
	 * @param chatSessionId 聊天会话ID
	 */
	private void createAndInsertWithHistory(String searchId, String collectType,
											String identifyType, String chatSessionId) {
		log.info("wf_cwzdfx SendTypeClassificationAction createAndInsertWithHistory begin");
		// 根据搜索ID和收藏类型查找相关的订阅信息
		DynamicObject subscription = "subscribe".equals(collectType) ? IndexSubscriptionHelper.findExistingSubscriptionByNumber(searchId)
			: IndexSubscriptionHelper.findExistingSubscriptionByRunId(searchId);

		// For collect the given id is itself the run to copy; otherwise it is the historyrunid of
		// the subscription entry with the greatest savetime among those whose messagetype equals
		// collectType. nullsLast ranks a null savetime above any date, so such an entry is picked
		// first. No match gives an empty runId.
		String runId = "collect".equals(collectType) ? searchId :
			subscription.getDynamicObjectCollection("entryentity")
				.stream()
				.filter(dy -> collectType.equals(dy.getString("messagetype")))
				.max(Comparator.comparing(dy -> dy.getDate("savetime"), Comparator.nullsLast(Comparator.naturalOrder())))
				.map(dy -> dy.getString("historyrunid"))
				.orElse("");
		// 根据runId查找相关的历史记录
		DynamicObject oldHistory = IndexSubscriptionHelper.findExistingHistoryByRunId(runId);

		// 准备新历史记录的数据
		String input = subscription.getString("subscribequestion_tag");
		// The new record's name is the subscription question cut to 25 characters; for a
		// 30-character question only the first 25 are kept, and a null question gives a null name.
		String name = input != null && input.length() > 25 ? input.substring(0, 25) : input;

		DynamicObject newHistory = BusinessDataServiceHelper.newDynamicObject("iba_chathistorywf");
		newHistory.set("sendtype", "qing");
		newHistory.set("number", identifyType);
		newHistory.set("name", name);
		newHistory.set("chatsessionid", chatSessionId);
		newHistory.set("chatuser", RequestContext.get().getCurrUserId());
		newHistory.set("enable", "1");
		newHistory.set("status", "A");
		newHistory.set("operatetime", new Date());

		// 生成新的runId，用于会话的追踪
		String newRunId = UUID.randomUUID().toString();

		// 将旧历史记录中的明细记录复制到新历史记录中，更新runId以保持一致性
		DynamicObjectCollection entryEntity = newHistory.getDynamicObjectCollection("entryentity");
		// Only entries of the chosen run are copied, each tagged with one fresh UUID that differs
		// from the runId invokeAction made, so the copy is a separate run under this identifyType.
		for (DynamicObject oldChat : oldHistory.getDynamicObjectCollection("entryentity")) {

			if (!runId.equals(oldChat.get("runid"))) {
				continue;
			}
			DynamicObject newChat = entryEntity.addNew();
			newChat.set("usertype", oldChat.get("usertype"));
			newChat.set("chatcreatetime", oldChat.get("chatcreatetime"));
			newChat.set("content_tag", oldChat.get("content_tag"));
			newChat.set("msgtype", oldChat.get("msgtype"));
			newChat.set("comment", oldChat.get("comment"));
			newChat.set("runid", newRunId);
		}

		// 保存新创建的历史记录到数据库
		SaveServiceHelper.save(new DynamicObject[] { newHistory });
		log.info("wf_cwzdfx SendTypeClassificationAction createAndInsertWithHistory success");
	}


	/**
	 * Summarises one earlier run of the record numbered identifyType as JSON holding userInput
	 * and, when a clarify-result entry exists, indexInfo; an empty string means no record or no
	 * entries for that run.
	 */
	private String getChatClearResult(String identifyType, String historyRunId) {
		DynamicObject chatHis = BusinessDataServiceHelper.loadSingleFromCache(
				"iba_chathistorywf",
				new QFilter("number", "=", identifyType).toArray());
		if (Objects.isNull(chatHis)) {
			return "";
		}
		//合并信息
		DynamicObjectCollection chatRow = chatHis.getDynamicObjectCollection("entryentity");
		List<DynamicObject> userInput = chatRow.stream().filter(e -> historyRunId.equals(e.getString("runid"))).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(userInput)) {
			return "";
		}
		DynamicObject currentResult = null;
		JSONObject resultObject = new JSONObject();
		for (DynamicObject currentUserInput : userInput) {
			String msgtype = currentUserInput.getString("msgtype");
			// Later question or follow-up entries overwrite userInput, so the last one in entry
			// order wins; a rewritten changeInput is preferred, and only a question falls back to
			// its original content.
			if (MsgTypeEnum.QUESTION.getValue().equals(msgtype) || MsgTypeEnum.FOLLOW_UP.getValue().equals(msgtype)) {
				String contentTagUserInput = currentUserInput.getString("content_tag");
				if (StringUtils.isEmpty(contentTagUserInput)) {
					continue;
				}
				JSONArray jsonArray = JSONObject.parseArray(contentTagUserInput);
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				//先取最终修改后用户输入
				String changeInput = jsonObject.getString("changeInput");
				resultObject.put("userInput", changeInput);
				if (msgtype.equals(MsgTypeEnum.QUESTION.getValue()) && StringUtils.isEmpty(changeInput)) {
					String content = jsonObject.getString("content");
					resultObject.put("userInput", content);
				}
				continue;
			}
			// If several clarify-result entries exist, the last one supplies the dimensions.
			if (MsgTypeEnum.CLARIFY_RESULT.getValue().equals(msgtype)) {
				currentResult = currentUserInput;
			}
		}
		if (Objects.isNull(currentResult)) {
			return resultObject.toJSONString();
		}
		String contentTag = currentResult.getString("content_tag");
		changeDimensionList(contentTag, resultObject);
		log.info("wf_cwzdfx SendTypeClassificationAction getChatClearResult result {}", resultObject);
		return resultObject.toJSONString();
	}


	/**
	 * Turns the clarify result into indexInfo, mapping each indicator title to an object of
	 * dimension name to a JSON string of distinct value names. E.g. one element with title T and
	 * list [{name D, value [x,y]}, {name D, value [y]}] yields {T: {D: "[x,y]"}} in some set
	 * order. Elements sharing an id are pooled under that id's last title, and distinct ids with
	 * the same title overwrite each other, the later winning.
	 */
	private void changeDimensionList(String contentTag, JSONObject resultObject) {
		if (StringUtils.isEmpty(contentTag)) {
			return;
		}
		// [{"id":"","list":[{"name":"","value":[{"id":"","name":""}]}],"title":""}]
		JSONArray clearResult = JSONArray.parseArray(contentTag);
		if (CollectionUtils.isEmpty(clearResult)) {
			return;
		}
		// {id: title}
		JSONObject index = new JSONObject();
		// {id: [{name: name, dimensionValueNames: [name1, name2]}]}
		JSONObject indexValue = new JSONObject();
		for (int i = 0; i < clearResult.size(); i++) {
			JSONObject jsonObject = clearResult.getJSONObject(i);
			String id = jsonObject.getString("id");
			String title = jsonObject.getString("title");
			index.put(id, title);
			JSONArray indexValueJSONArray = indexValue.getJSONArray(id);
			if (CollectionUtils.isEmpty(indexValueJSONArray)) {
				indexValueJSONArray = new JSONArray();
			}
			JSONArray list = jsonObject.getJSONArray("list");
			if (!CollectionUtils.isEmpty(list)) {
				for (int j = 0; j < list.size(); j++) {
					JSONObject jsonObjectNew = new JSONObject();
					JSONObject jsonObject1 = list.getJSONObject(j);
					String name = jsonObject1.getString("name");
					JSONArray value = jsonObject1.getJSONArray("value");
					// A HashSet drops repeated value names, so their order in the stored string is
					// not fixed.
					Set<String> dimensionValueNames = new HashSet<>(8);
					if (!CollectionUtils.isEmpty(value)) {
						for (int k = 0; k < value.size(); k++) {
							JSONObject jsonObject2 = value.getJSONObject(k);
							String dimensionName = jsonObject2.getString("name");
							// 聊天需要填写名字给大模型看
							dimensionValueNames.add(dimensionName);
						}
					}
					jsonObjectNew.put("name", name);
					jsonObjectNew.put("dimensionValueNames", SerializationUtils.toJsonString(dimensionValueNames));
					indexValueJSONArray.add(jsonObjectNew);
				}
			}
			indexValue.put(id, indexValueJSONArray);
		}
		Set<String> indexId = indexValue.keySet();
		if (CollectionUtils.isEmpty(indexId)) {
			return;
		}
		JSONObject index_value = new JSONObject();
		for (String id : indexId) {
			String title = index.getString(id);
			JSONObject idDimensionValue = new JSONObject();
			JSONArray jsonArray = indexValue.getJSONArray(id);
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String dimension_name = jsonObject.getString("name");
				Set<String> dimensionValueNamesAll = new HashSet<>(8);
				String string = idDimensionValue.getString(dimension_name);
				if (StringUtils.isNotBlank(string)) {
					// Merges with value names already stored for this dimension by reading back
					// the JSON string written on an earlier pass.
					dimensionValueNamesAll = SerializationUtils.fromJsonString(string, Set.class);
				}
				String dimensionValueNamestr = jsonObject.getString("dimensionValueNames");
				Set<String> dimensionValueNames = SerializationUtils.fromJsonString(dimensionValueNamestr, Set.class);
				dimensionValueNamesAll.addAll(dimensionValueNames);
				idDimensionValue.put(dimension_name, SerializationUtils.toJsonString(dimensionValueNamesAll));
			}
			index_value.put(title, idDimensionValue);
		}
		resultObject.put("indexInfo", index_value);
	}

	/**
	 * 保存聊天记录
	 * @param identifyType 标识类型
	 * @param chatSessionId 聊天会话ID
	 * @param runId 执行ID
	 * @param inputInfo 输入信息的映射
	 * @param paramMap 参数的映射
	 *
	 * 此方法用于将本次的会话信息保存到数据库中它首先从传入的inputInfo中提取用户的输入，
	 * 然后根据输入的类型（普通提问或详细的追问），将消息以不同的格式保存到数据库
	 */
	private void saveChatHistory(String identifyType, String chatSessionId, String runId, Map<String, String> inputInfo, Map<String, String> paramMap) {
		// 获取用户输入内容
		String userInput = inputInfo.get("input");

		// 创建聊天历史对象
		ChatHistory chatHistory = new ChatHistory(identifyType, chatSessionId, userInput);

		// 创建参数详情并添加到聊天历史中
		ChatHistoryDetail paramDetail = new ChatHistoryDetail("user", JSON.toJSONString(paramMap), runId, MsgTypeEnum.METHOD_PARAM);
		// The full parameter map, as JSON, is saved first as a METHOD_PARAM entry under the new
		// runId, ahead of the question entry.
		chatHistory.addChatHistoryDetail(paramDetail);

		// 创建详细问题
		ChatHistoryDetail questionDetail;
		String inputRunId = inputInfo.get("runId");
		// A quoted run makes this a FOLLOW_UP entry storing the raw input JSON array, not the
		// extracted text; otherwise a QUESTION entry stores a one-element JSON array of a text
		// message. Either way content_tag is an array, whose first element questionUpdate and
		// getChatClearResult read.
		if (StringUtils.isNotEmpty(inputRunId)) {
			questionDetail = new ChatHistoryDetail("user", paramMap.get("input"), runId, MsgTypeEnum.FOLLOW_UP);
		} else {
			// 如果输入信息中没有Run ID，则将用户输入作为普通问题
			String message = JSON.toJSONString(Collections.singletonList(new TextAgentMsg(userInput)));
			questionDetail = new ChatHistoryDetail("user", message, runId, MsgTypeEnum.QUESTION);
		}
		chatHistory.addChatHistoryDetail(questionDetail);

		// 保存聊天历史
		ChatHistoryHelper.saveChatHistory(chatHistory);
		log.info("SendTypeClassificationAction saveChatHistory success");
	}
}
