/*
 * Resolves the indicator names pulled from a user's question against an indicator vector store and
 * decides whether they can be used directly or must first be confirmed by the user. invokeAction
 * searches the store for each name and tags every hit with a key and a percent similarity. It then
 * hands the hits to processMatchIndexInfoWf, which picks a title match and fills a recommendation
 * list of at most five, directly or through packageIndexInfo or packageIndexInfoWf.
 * queryAssembleIndex runs first and gives each item the full option list and an empty title, which
 * the later steps overwrite. A chain-thinking message is always sent; a confirmation card is sent
 * and cached only when not every name had a near-exact match.
 */
package kd.macc.iba.diagnosis.indexclear;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfo;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfoDetail;
import kd.macc.iba.diagnosis.chat.ChatMsgSender;
import kd.macc.iba.diagnosis.chat.model.ChatHistoryDetail;
import kd.macc.iba.diagnosis.constant.IndexConstant;
import kd.macc.iba.diagnosis.enums.AgentIndexEnum;
import kd.macc.iba.diagnosis.enums.IndexEnum;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.enums.TagVectorEnum;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.helper.ChainThinkingHelper;
import kd.macc.iba.diagnosis.helper.ChatCacheHelper;
import kd.macc.iba.diagnosis.helper.IndexTaskWorkflowHelper;
import kd.macc.iba.diagnosis.msg.IndicatorAgentMsg;
import kd.macc.iba.faf.vector.processor.AgentIndexVectorProcessor;
import kd.macc.iba.helper.SystemParamHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * GPT action entry point; the action name is only logged, so every action string takes the same
 * path.
 */
public class IndexVectorHandler implements IGPTAction {

	private static final Log log = LogFactory.getLog(IndexVectorHandler.class);

	/**
	 * Expects indexParam to be a JSON array of strings; each element is cast to String, so a
	 * non-string element fails. Returns isSatisfy as "true" or "false" and indexResult as the JSON
	 * array of built items. An empty indexParam array yields isSatisfy true, since zero satisfied
	 * equals zero requested.
	 */
	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
		log.info("action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));
		String indexParam = inputParam.get("indexParam");
		String runId = inputParam.get("runId");
		String chatSessionId = inputParam.get("chatSessionId");
		String userInput = inputParam.get("userInput");
		String type = inputParam.get("type");
		String identifyType = inputParam.get("identifyType");
		// indexSimValue is the lower bound passed to the vector search; matchSimValue is the score
		// a hit must reach to count as a direct match. Both are compared with raw scores, before
		// the scaling to percent.
		float indexSimValue = SystemParamHelper.getIndexSimValue();
		float matchSimValue = SystemParamHelper.getMatchSimValue();
		log.info("指标相似度阈值: {}, 完全匹配阈值: {}", String.format("%.2f",indexSimValue), String.format("%.2f", matchSimValue));
		// Enabled agent indexes, used both for the option list of every item and, looked up by id,
		// for the name checks in packageIndexInfoWf.
		Map<Object, DynamicObject> agentIndexDyMap = BusinessDataServiceHelper.loadFromCache("iba_agentindex",
				new QFilter("enable", "=", "1").toArray());
		List<DynamicObject> agentIndexList = new ArrayList<>(agentIndexDyMap.values());
		Map<String, String> paramMap = AgentIndexVectorProcessor.getAgentParam();
		String indexVectorNumber = paramMap.get("indexvectornumber"); // 指标数据库名称
		JSONArray jsonArray = JSONArray.parseArray(indexParam);
		int emptyNum = 0;
		int satisfyNum = 0;
		JSONArray items = new JSONArray();
		for (int i = 0; i < jsonArray.size(); i++) {
			String index = (String) jsonArray.get(i);
			log.info("从指标向量库检索指标: {}", index);
			// Asks for at most 100 hits above indexSimValue; a null reply is replaced by an empty
			// map so that it falls into the no-result branch below.
			Map<String, Object> repoResult = Optional
					.ofNullable(IndexTaskWorkflowHelper.gaiSchemaSearch(index, indexVectorNumber, indexSimValue, 100,
							"vector", "0"))
					.orElseGet(Collections::emptyMap);
			log.info("指标向量库检索结果：" + repoResult);
			// Each hit is read as a map with chunk, businessId and similarity entries.
			List<Object> repoData = (List<Object>) repoResult.get("data");
			JSONArray indexSimilarityList = new JSONArray();
			boolean isSatisfy = false;
			JSONObject satisfyObject = new JSONObject();
			JSONObject indexObject = new JSONObject();
			indexObject.put("operateType", type);
			indexObject.put("id", i);
			indexObject.put("tagName", index);
			indexObject.put("tagBgc", "#DBEDFF");
			// Runs before any matching so that every item, even one with no hits, carries the
			// option list and an empty title.
			queryAssembleIndex(indexObject, agentIndexList);
			if (null != repoData && !repoData.isEmpty()) {
				float epsilon = 0.0001f;
				float maxSimilarity = 0.0001f;
				log.info("wf_cwzdfx--指标向量库检索data:" + repoData);
				// 编码07以外的维度编码（去掉其中的0）
				List<String> collect = IndexEnum.DIMENSION_ENUMS.stream().filter(v -> !v.getCode().equals("07"))
						.map(v -> v.getCode().replace("0", "")).collect(Collectors.toList());
				for (Object repoDatum : repoData) {
					JSONObject similarValue = new JSONObject();
					Map<String, Object> datum = (Map<String, Object>) repoDatum;
					String value = (String) datum.get("chunk");
					// businessId is turned into the key that matches the option ids from
					// queryAssembleIndex: "7" becomes "0" for overall performance, and a value
					// equal to a dimension code other than 07 with its zeros stripped becomes "1"
					// (a code such as "03" would give "3"); other ids stay as they are.
					String key = datum.get("businessId") + "";
					if ("7".equals(key)) {
						key = "0"; // 整体表现
					} else if (collect.contains(key)) {
						key = "1"; // 其他维度
					}
					JSONObject indexMatch = new JSONObject();
					indexMatch.put("key", key);
					indexMatch.put("value", value);
					// An absent or unparsable similarity becomes 0 through NumberUtils.toFloat, so
					// it cannot pass a positive threshold; the stored text is the score times 100
					// with a percent sign, e.g. 0.5 gives "50.0%", kept on the hit and on its
					// index, from which the title and the recommendations read it.
					float similarityFloat = NumberUtils.toFloat(String.valueOf(datum.get("similarity")));
					// 改为百分比
					Float similarity = similarityFloat * 100;
					indexMatch.put("similarity", similarity + "%");
					// The epsilon lets a score equal to matchSimValue pass despite float rounding.
					// Because of !isSatisfy only the first qualifying hit in result order is taken
					// and counted, so satisfyNum rises at most once per name and a later, higher
					// score does not replace it.
					if (similarityFloat > matchSimValue - epsilon && !isSatisfy) {
						// maxSimilarity starts at the epsilon value, so the first qualifying
						// positive score always becomes satisfyObject.
						if (maxSimilarity < similarityFloat) {
							maxSimilarity = similarityFloat;
							satisfyObject = indexMatch;
						}
						satisfyNum++;
						isSatisfy = true;
						log.info("wf_cwzdfx--指标：" + index + "向量库检索满足相似度完全匹配：" + satisfyNum + "/" + jsonArray.size());
					}
					similarValue.put("index", indexMatch);
					similarValue.put("similarity", similarity + "%");
					indexSimilarityList.add(similarValue);
				}
				if (isSatisfy) {
					processMatchIndexInfoWf(indexSimilarityList, indexObject, satisfyObject, agentIndexDyMap);
				} else {
					// With no direct match the highest-scoring hit becomes the title, found by
					// parsing the percent text back to a number; the hit list is non-empty here,
					// so get() has a value.
					JSONObject matchIndex = indexSimilarityList.stream()
							.sorted(Comparator.comparingDouble(
									v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed())
							.map(v -> ((JSONObject) v).getJSONObject("index"))
							.findFirst()
							.get();
					processMatchIndexInfoWf(indexSimilarityList, indexObject, matchIndex, agentIndexDyMap);
				}
				items.add(indexObject);
			} else {
				// The item still goes into the result with its empty title, which later yields
				// "not match index" and counts toward the all-empty check.
				items.add(indexObject);
				emptyNum++;
				log.info("wf_cwzdfx--指标：" + index + "向量库检索没有满足相似度结果 emptyRate：" + emptyNum + "/" + jsonArray.size());
			}
		}
		// 全部按照匹配度进行判断，有一项不满足，进入用户确认，也就是说部分满足按照用户未输入指标处理
		boolean isSatisfy = satisfyNum == jsonArray.size();
		Map<String, String> resultMap = new HashMap<>(2);
		resultMap.put("isSatisfy", String.valueOf(isSatisfy));
		resultMap.put("indexResult", items.toJSONString());
		// Keyed by tagName, so a name repeated in indexParam appears once, carrying the last such
		// item's title.
		Map<String, String> indexTagNameMap = new HashMap<>(items.size());
		for (Object obj : items) {
			JSONObject jsonObject = (JSONObject) obj;
			String tagName = jsonObject.getString("tagName");
			JSONObject titleObj = jsonObject.getJSONObject("title");
			// Items without a match keep the empty title from queryAssembleIndex, which has no id.
			String titleId = titleObj.getString("id");
			if (StringUtils.isEmpty(titleId)) {
				indexTagNameMap.put(tagName, "not match index");
				continue;
			}
			String name = titleObj.getString("name");
			indexTagNameMap.put(tagName, name);
		}
		// Sent on every call, before any confirmation card.
		this.sendChainThinkingAgentMsg(runId, chatSessionId, indexTagNameMap, isSatisfy);
		if (!isSatisfy) {
			// isEmpty holds only when no name had any hit; it chooses the "nothing found" question
			// over the "confirm these" question.
			boolean isEmpty = emptyNum == jsonArray.size();
			JSONObject indexResult = new JSONObject();
			JSONObject content = new JSONObject();
			// The cache key joins type, session id, an empty segment, run id and the raw user
			// input with semicolons.
			String cacheKey = type + ';' + chatSessionId + ';' + ';' + runId + ';' + userInput;
			content.put("items", items);
			content.put("showButton", true);
			content.put("cachekey", cacheKey);
			content.put("question",
					isEmpty ? ResManager.loadKDString("抱歉，我们未能找到与您描述相近的指标，您可以选择其它指标或重新对我说。", "IndexExtractUtil_1",
							"macc-iba-business")
							: ResManager.loadKDString("已从指标库中匹配到了您可能想要的指标，确认为以下指标吗？", "IndexVectorHandler_7",
									"macc-iba-business"));
			indexResult.put("content", content);
			indexResult.put("type", "indicator");
			sendIndexConfirm(identifyType, indexResult, runId, chatSessionId);
		}
		log.info("action: {}, result: {}", action, SerializationUtils.toJsonString(resultMap));
		return resultMap;
	}

	/**
	 * Fills the title and recommendList of one item from its hits and the chosen match, choosing
	 * the case by the match's value. The overall-performance name gets title id "0" and recommends
	 * hits with a different key. A name in IndexConstant.DIMENSION_LIST that also equals a
	 * dimension enum name gets title id "1" and recommends hits with a different value. A listed
	 * name without such an enum goes to packageIndexInfo, any other name to packageIndexInfoWf.
	 * The list always starts with a clone of the title.
	 */
	private void processMatchIndexInfoWf(JSONArray indexSimilarityList, JSONObject indexObject,
			JSONObject matchIndex, Map<Object, DynamicObject> fgptasIndexs) {
		JSONArray recommendList = new JSONArray();
		Set<String> recommendNames = new HashSet<>();
		if (matchIndex.getString("value").equals(IndexConstant.getOVERALL())) {
			JSONObject overRallObject = new JSONObject();
			overRallObject.put("name", IndexConstant.getOVERALL());
			overRallObject.put("serialNumber", UUID.randomUUID().toString());
			overRallObject.put("id", "0");
			indexObject.put("title", overRallObject);
			JSONObject finalMatchIndex = matchIndex;
			recommendList.add(overRallObject.clone());
			// Hits sharing the matched key are left out, so other overall-performance hits are
			// dropped; distinct compares whole hit objects, and recommendNames still removes
			// repeated names.
			List<JSONObject> list = indexSimilarityList.stream()
					.filter(v -> !(((JSONObject) v).getJSONObject("index").getString("key")
							.equals(finalMatchIndex.getString("key"))))
					.sorted(Comparator.comparingDouble(
							v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed())
					.distinct().map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());
			for (JSONObject obj : list) {
				String value = obj.getString("value");
				if (recommendNames.add(value)) {
					JSONObject recommend = new JSONObject();
					recommend.put("id", obj.getString("key"));
					recommend.put("similarity", obj.getString("similarity"));
					recommend.put("serialNumber", UUID.randomUUID().toString());
					recommend.put("name", value);
					recommendList.add(recommend);
				}
				// The size check follows each hit, so at most four hits are added after the title.
				if (recommendList.size() == 5) {
					break;
				}
			}
		} else if (IndexConstant.DIMENSION_LIST.contains(matchIndex.getString("value"))) {
			JSONObject finalMatchIndex = matchIndex;
			List<IndexEnum> collect = IndexEnum.DIMENSION_ENUMS.stream()
					.filter(v -> v.getName().equals(finalMatchIndex.getString("value"))).collect(Collectors.toList());
			if (collect.size() >= 1) {
				JSONObject overRallObject = new JSONObject();
				overRallObject.put("name", matchIndex.getString("value"));
				overRallObject.put("serialNumber", UUID.randomUUID().toString());
				overRallObject.put("id", "1");
				indexObject.put("title", overRallObject);
				recommendList.add(overRallObject.clone());
				List<JSONObject> list = indexSimilarityList.stream()
						.filter(v -> !(((JSONObject) v).getJSONObject("index").getString("value")
								.equals(finalMatchIndex.getString("value"))))
						.sorted(Comparator.comparingDouble(
								v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", "")))
								.reversed())
						.distinct().map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());

				for (JSONObject obj : list) {
					if (!recommendNames.contains(obj.getString("value"))) {
						JSONObject recommend = new JSONObject();
						recommend.put("id", obj.getString("key"));
						recommend.put("similarity", obj.getString("similarity"));
						recommend.put("serialNumber", UUID.randomUUID().toString());
						recommend.put("name", obj.getString("value"));
						recommendList.add(recommend);
						recommendNames.add(obj.getString("value"));
					}
					if (recommendList.size() == 5) {
						break;
					}
				}
			} else {
				List<String> indexKeys = indexSimilarityList.stream()
						.map(v -> ((JSONObject) v).getJSONObject("index").getString("key")).collect(Collectors.toList());
				// Falls back to the lowest-scoring hit when the match's key is not among the hits'
				// keys; this needs at least one hit.
				if (!indexKeys.contains(matchIndex.getString("key"))) {
					List<JSONObject> indexs = indexSimilarityList.stream()
							.sorted(Comparator.comparingDouble(v -> Double
									.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed())
							.map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());
					// 只要有一个不满足就让其不满足，找相似度最低的素材
					matchIndex = indexs.get(indexs.size() - 1);
				}
				packageIndexInfo(indexObject, indexSimilarityList, matchIndex, recommendList, recommendNames);
			}
		} else {
			List<String> indexKeys = indexSimilarityList.stream()
					.map(v -> ((JSONObject) v).getJSONObject("index").getString("key")).collect(Collectors.toList());
			// Same fallback as in the dimension branch, again needing at least one hit.
			if (!indexKeys.contains(matchIndex.getString("key"))) {
				List<JSONObject> indexs = indexSimilarityList.stream()
						.sorted(Comparator.comparingDouble(
								v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed())
						.map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());
				// 只要有一个不满足就让其不满足，找相似度最低的素材
				matchIndex = indexs.get(indexs.size() - 1);
			}
			packageIndexInfoWf(indexObject, indexSimilarityList, matchIndex, recommendList, recommendNames, fgptasIndexs);
		}
		// Set after every branch, so the item always carries a list holding at least the title
		// copy.
		indexObject.put("recommendList", recommendList);
	}

	/**
	 * Uses the match as title and ranks the other hits, preferring those related to the matched
	 * agent index. The key is parsed as a long for the lookup, so a non-numeric key throws
	 * NumberFormatException.
	 */
	private void packageIndexInfoWf(JSONObject indexObject, JSONArray indexSimilarityList,
			JSONObject matchIndexObject, JSONArray recommendList, Set<String> recommendNames, Map<Object, DynamicObject> fgptasIndexs) {
		String id = matchIndexObject.getString("key");
		DynamicObject indexDy = fgptasIndexs.get(Long.parseLong(id));
		List<String> allNames = fgptasIndexs.values().stream().map(v -> v.getString("name")).collect(Collectors.toList());
		String name = matchIndexObject.getString("value");
		JSONObject title = new JSONObject();
		title.put("id", id);
		title.put("similarity", matchIndexObject.getString("similarity"));
		title.put("serialNumber", UUID.randomUUID().toString());
		title.put("name", name);
		indexObject.put("title", title);
		recommendList.add(title.clone());
		List<JSONObject> list = indexSimilarityList.stream()
				.filter(v -> !(((JSONObject) v).getJSONObject("index").getString("value")
						.equals(matchIndexObject.getString("value"))))
				.sorted(Comparator
						.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", "")))
						.reversed())
				.distinct().map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());
		List<JSONObject> finalList = new ArrayList<>(35);
		// With no index found, indexName is empty and replaceName is the whole matched name.
		String indexName = Objects.isNull(indexDy) ? "" : indexDy.getString("name");
		String replaceName = name.replace(indexName, "");
		List<JSONObject> collect;
		// If the match is the index's own name, hits named like any enabled agent index come
		// first; otherwise the match is read as a derived name and hits containing what is left
		// after removing the base name come first, e.g. a match "AB" of an index named "A" prefers
		// hits containing "B".
		if (indexName.equals(name)) {
			collect = list.stream().filter(v -> allNames.contains(v.getString("value"))).collect(Collectors.toList());
		} else {
			collect = list.stream().filter(v -> v.getString("value").contains(replaceName))
					.collect(Collectors.toList());
		}
		// Preferred hits go first and all hits follow; the repeats this creates are skipped
		// through recommendNames.
		finalList.addAll(collect);
		finalList.addAll(list);
		list = finalList;
		for (JSONObject obj : list) {
			if (!recommendNames.contains(obj.getString("value"))) {
				JSONObject recommend = new JSONObject();
				recommend.put("id", obj.getString("key"));
				recommend.put("serialNumber", UUID.randomUUID().toString());
				recommend.put("similarity", obj.getString("similarity"));
				recommend.put("name", obj.getString("value"));
				recommendList.add(recommend);
				recommendNames.add(obj.getString("value"));
			}
			if (recommendList.size() == 5) {
				break;
			}
		}
	}

	/**
	 * Same title and ranking as packageIndexInfoWf, but relatedness comes from AgentIndexEnum:
	 * when the match has no agent index name, hits without one come first; otherwise hits whose
	 * value contains that name come first.
	 */
	private void packageIndexInfo(JSONObject indexObject, JSONArray indexSimilarityList, JSONObject matchIndexObject,
			JSONArray recommendList, Set<String> recommendNames) {
		JSONObject title = new JSONObject();
		title.put("id", matchIndexObject.getString("key"));
		title.put("similarity", matchIndexObject.getString("similarity"));
		title.put("serialNumber", UUID.randomUUID().toString());
		title.put("name", matchIndexObject.getString("value"));
		indexObject.put("title", title);
		recommendList.add(title.clone());
		List<JSONObject> list = indexSimilarityList.stream()
				.filter(v -> !(((JSONObject) v).getJSONObject("index").getString("value")
						.equals(matchIndexObject.getString("value"))))
				.sorted(Comparator
						.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", "")))
						.reversed())
				.distinct().map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());
		List<JSONObject> finalList = new ArrayList<>(35);
		String value = matchIndexObject.getString("value");
		String agentIndexName = AgentIndexEnum.getAgentIndexName(value);
		List<JSONObject> collect;
		if (StringUtils.isEmpty(agentIndexName)) {
			collect = list.stream()
					.filter(v -> StringUtils.isEmpty(AgentIndexEnum.getAgentIndexName(v.getString("value"))))
					.collect(Collectors.toList());
		} else {
			collect = list.stream().filter(v -> v.getString("value").contains(agentIndexName))
					.collect(Collectors.toList());
		}
		finalList.addAll(collect);
		finalList.addAll(list);
		list = finalList;
		for (JSONObject obj : list) {
			if (!recommendNames.contains(obj.getString("value"))) {
				JSONObject recommend = new JSONObject();
				recommend.put("id", obj.getString("key"));
				recommend.put("serialNumber", UUID.randomUUID().toString());
				recommend.put("similarity", obj.getString("similarity"));
				recommend.put("name", obj.getString("value"));
				recommendList.add(recommend);
				recommendNames.add(obj.getString("value"));
			}
			if (recommendList.size() == 5) {
				break;
			}
		}
	}

	/**
	 * Builds the full option list for an item: every enabled agent index, each of its derived
	 * names with derive_enable true under the parent's id, then overall performance with id "0",
	 * every dimension except code 07 with id "1", and every tag with its own id. These ids match
	 * the keys given to hits in invokeAction. With no agent indexes it returns after setting the
	 * empty title and adds no list at all.
	 */
	private void queryAssembleIndex(JSONObject indexObject, List<DynamicObject> dynamicObjects) {
		indexObject.put("title", new JSONObject());
		JSONArray list = new JSONArray();
		if (CollectionUtils.isEmpty(dynamicObjects)) {
			return;
		}
		for (DynamicObject indexObj : dynamicObjects) {
			JSONObject recommend = new JSONObject();
			recommend.put("id", indexObj.getLong("id") + "");
			recommend.put("serialNumber", UUID.randomUUID().toString());
			recommend.put("name", indexObj.getString("name"));
			list.add(recommend);
			List<DynamicObject> entryentity = indexObj.getDynamicObjectCollection("entryentity").stream()
					.filter(e -> e.getBoolean("derive_enable")).collect(Collectors.toList());
			for (DynamicObject entity : entryentity) {
				JSONObject recommendEntity = new JSONObject();
				recommendEntity.put("id", indexObj.getLong("id") + "");
				recommendEntity.put("serialNumber", UUID.randomUUID().toString());
				recommendEntity.put("name", entity.getString("deriveindexname"));
				list.add(recommendEntity);
			}
		}
		JSONObject overIndex = new JSONObject();
		overIndex.put("id", "0");
		overIndex.put("serialNumber", UUID.randomUUID().toString());
		overIndex.put("name", ResManager.loadKDString("整体表现", "IndexVectorHandler_6", "macc-iba-business"));
		list.add(overIndex);
		for (IndexEnum indexEnum : IndexEnum.DIMENSION_ENUMS) {
			if ("07".equals(indexEnum.getCode())) {
				continue;
			}
			JSONObject ortherIndex = new JSONObject();
			ortherIndex.put("id", "1");
			ortherIndex.put("serialNumber", UUID.randomUUID().toString());
			ortherIndex.put("name", indexEnum.getName());
			list.add(ortherIndex);
		}
		for (TagVectorEnum tag : TagVectorEnum.TAG_ENUMS) {
			JSONObject ortherIndex = new JSONObject();
			ortherIndex.put("id", tag.getId() + "");
			ortherIndex.put("serialNumber", UUID.randomUUID().toString());
			ortherIndex.put("name", tag.getName());
			list.add(ortherIndex);
		}
		indexObject.put("list", list);
	}

	/**
	 * 指标确认
	 *
	 * @param identifyType
	 * @param contentObject
	 */
	private void sendIndexConfirm(String identifyType, JSONObject contentObject, String runId,
			String chatSessionId) {
		// Round-trips the card through IndicatorAgentMsg, sends it to the session as a one-element
		// JSON array and caches the same text under runId as a robot INDEX_CLARIFY history entry.
		IndicatorAgentMsg msg = JSON.parseObject(contentObject.toJSONString(), IndicatorAgentMsg.class);
		String content = JSON.toJSONString(Collections.singletonList(msg));
		ChatMsgSender.sendMsg(chatSessionId, content);
		ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot", content, runId, MsgTypeEnum.INDEX_CLARIFY);
		ChatCacheHelper.cacheChatDetail(runId, chatDetail);
	}

	/**
	 * 发布链式渲染信息
	 *
	 * @param runId
	 * @param chatSessionId
	 */
	private void sendChainThinkingAgentMsg(String runId, String chatSessionId, Map<String, String> indexTagNameMap,
			boolean isSatisfy) {
		// Collects every tag name and every non-empty matched name; since unmatched tags map to
		// "not match index", the matched-name list is empty only when the map is empty or all its
		// values are empty.
		List<String> indedx = new ArrayList<>(8);
		List<String> searchIndedx = new ArrayList<>(8);
		indexTagNameMap.forEach((k, v) -> {
			indedx.add(k);
			if (StringUtils.isNotEmpty(v)) {
				searchIndedx.add(v);
			}
		});
		ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.INDEX);
		// Marked finished only when the run will stop for user confirmation; otherwise the
		// ChainThinkInfo default stays.
		if (!isSatisfy) {
			thinkInfo.setFinished(true);
		}
		String thinkKey = "";
		String thinkValue = "";
		// Reports the extracted tag names only when no matched name is available, else the matched
		// names, in both cases joined with the Chinese enumeration comma.
		if (searchIndedx.isEmpty()) {
			thinkKey = String.format("已提取%d项指标：", indedx.size());
			thinkValue = String.join("、", indedx);
		} else {
			thinkKey = String.format("已检索%d项指标：", searchIndedx.size());
			thinkValue = String.join("、", searchIndedx);
		}
		thinkInfo.addDetail(new ChainThinkInfoDetail(thinkKey, thinkValue));
		ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId, runId, thinkInfo);
	}
}
