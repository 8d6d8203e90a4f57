/*
 * Prepares the query step of a diagnosis workflow from a model's reply about statistics dimensions
 * and from each index's parameter setup. invokeAction pulls the JSON array out of the reply and
 * walks every index. For each one it normalises the dimensions the model named, records a thinking
 * summary, and removes those dimensions from the retrieval parameters unless they are period
 * dimensions. It also looks up up to 100 selectable names per dimension. After the loop it sends
 * one thinking message covering all indexes and returns every prepared structure as a JSON string
 * in a map.
 */
package kd.macc.iba.diagnosis.paramclear;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfo;
import kd.macc.iba.diagnosis.chain.model.ChainThinkInfoDetail;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.diagnosis.enums.TagVectorEnum;
import kd.macc.iba.diagnosis.enums.ThinkCategoryType;
import kd.macc.iba.diagnosis.helper.ChainThinkingHelper;
import kd.macc.iba.diagnosis.helper.IndexTaskWorkflowHelper;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;

import org.apache.commons.lang3.time.DateFormatUtils;

public class ParamPrepareNewUtil implements IGPTAction {
  private static final Log log = LogFactory.getLog(ParamPrepareNewUtil.class);

  /**
   * Any isSatisfy value other than a case-insensitive "true", including a missing one, switches
   * the source to indexParamConfirm. That parameter must be a JSON array of objects, each carrying
   * tagName and a title object with id and name.
   */
  @Override
  public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
    log.info("action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));
    String chatSessionId = inputParam.get("chatSessionId");
    String isSatisfy = inputParam.get("isSatisfy");
    String runId = inputParam.get("runId");
    String identifyType = inputParam.get("identifyType");
    String indexParam = inputParam.get("indexParam");
    if (!Boolean.parseBoolean(isSatisfy)) {
      indexParam = inputParam.get("indexParamConfirm");
    }

    String statisticsGptResultStr = inputParam.get("statisticsGptResult");

    // The reply text is cut from its first "[" to its last "]". If either bracket is missing,
    // staGptResult stays empty and no index gets statistics dimensions.
    String result = IndexTaskWorkflowHelper.removeThinkInfo(statisticsGptResultStr);
    int start = result.indexOf("[");
    int end = result.lastIndexOf("]");
    JSONArray staGptResult = new JSONArray();
    Map<String, JSONObject> staMap = new HashMap<>(1);

    if (start != -1 && end != -1) {
      try {
        staGptResult = JSONArray.parseArray(result.substring(start, end + 1));
      } catch (KDException | JSONException e) {
        log.error("统计维度提取转换出错： ", result);
      }

    } else {
      log.error("wf_cwzdfx--GPT CallBack error");
    }
    JSONArray items = JSONArray.parseArray(indexParam);
    List<JSONObject> indexInfos = items.stream().map(v -> (JSONObject) v).collect(Collectors.toList());

    // These accumulators are shared by all loop iterations. indexTagNameMap keeps the last name
    // when two indexes share a tagName. dimensionValues also serves as a cache, so a dimension key
    // appearing under several indexes is queried once.
    Map<String, String> indexTagNameMap = new HashMap<>(8);
    JSONArray indexParamArray = new JSONArray(indexInfos.size());
    JSONObject indexParamInfos = new JSONObject();
    String statisticsParam = inputParam.get("statisticsParam");
    JSONObject statisticsParamObj = JSONObject.parseObject(statisticsParam);
    List<Map<String, String>> indexInfoToThinking = new ArrayList<>(indexInfos.size());
    Map<String, String> dimensionValues = new HashMap<>(8);
    for (JSONObject jsonObject : indexInfos) {
      JSONObject titleObj = jsonObject.getJSONObject("title");
      String titleId = titleObj.getString("id");
      if (StringUtils.isEmpty(titleId)) {
        continue; // 防止空行，最后的空行。
      }
      String tagName = jsonObject.getString("tagName");
      String name = titleObj.getString("name");
      indexTagNameMap.put(tagName, name);
      // statisticsParam is keyed by title id, and each entry holds the index's dimension maps as
      // JSON strings.
      JSONObject sPObjJSONObj = statisticsParamObj.getJSONObject(titleId);
      // 统计维度处理
      String allDimensionMapStr = sPObjJSONObj.getString("dimensionNameMapStr");
      String dimensionTypeMapStr = sPObjJSONObj.getString("dimensionTypeMap");
      JSONObject dimensionTypeMap = JSONObject.parseObject(dimensionTypeMapStr);

      Map<String, String> allDimensionMap = SerializationUtils.fromJsonString(allDimensionMapStr, Map.class);
      Set<String> staSet = new HashSet<>(1);
      // Only the first reply entry whose index_name equals this tagName is used; later matches are
      // ignored.
      List<Object> staList = staGptResult.stream()
          .filter(e1 -> tagName.equals(((JSONObject) e1).getString("index_name")))
          .collect(Collectors.toList());
      JSONObject staResult = new JSONObject();
      if (!staList.isEmpty()) {
        staResult = (JSONObject) staList.get(0);
        staSet = handleStatisticsDimension(staResult, allDimensionMap);
        // 思维链参数处理
        handleThinkingParams(name, indexInfoToThinking, staResult, allDimensionMap, staSet);
        // 标红 维度 和 系统默认 的不需要 统计分析
        if ("0".equals(titleId)
            || "1".equals(titleId)
            || TagVectorEnum.TAG_ENUMS.stream()
            .filter(v -> v.getId() == Long.parseLong(titleId))
            .count() > 0) {
          staSet = new HashSet<>(1);
        } else {
          staResult.put("index_id", titleId);
          staMap.put(titleId, staResult);
        }
      }
      // 检索部分
      String dimensionMapStr = sPObjJSONObj.getString("dimensionMapStr");
      // The map is parsed twice so that the removals below affect only dimensionMap, while
      // originalDimensionMap keeps the full set.
      final Map<String, String> originalDimensionMap = SerializationUtils.fromJsonString(dimensionMapStr, Map.class);
      final Map<String, String> dimensionMap = SerializationUtils.fromJsonString(dimensionMapStr, Map.class);
      String periodDimensionMapStr = sPObjJSONObj.getString("periodDimensionMap");
      Map<String, String> periodDimensionMap = SerializationUtils.fromJsonString(periodDimensionMapStr, Map.class);
      //不占用检索
      staSet.stream().forEach(v -> {
        if (!periodDimensionMap.containsKey(v)) {
          dimensionMap.remove(v);
        }
      });

      JSONObject indexObj = new JSONObject();
      indexObj.put("index", tagName);
      JSONArray paramArr = new JSONArray(1);
      JSONObject paramObj = new JSONObject();
      Set<Map.Entry<String, String>> entries = dimensionMap.entrySet();
      for (Map.Entry<String, String> entry : entries) {
        String parameter = entry.getKey();
        String dname = allDimensionMap.get(parameter);
        // Keys read "number(name)". Period dimensions get an empty JSON array as their placeholder
        // value, and all others get an empty string.
        String key = parameter + "(" + dname + ")";
        paramObj.put(key, periodDimensionMap.containsKey(parameter) ? new JSONArray(1) : "");
        String dimensionSourceNumber = entry.getValue();

        // Without a type map, the placeholder is still written but no selectable values are
        // fetched.
        if (Objects.isNull(dimensionTypeMap)) {
          continue;
        }
        // 不需要检索的period维度 跳过
        if (DimensionNecessityEnum.PERIOD.getCode().equals(dimensionTypeMap.getString(parameter))) {
          continue;
        }
        // 查询一下此维度填写时的可选项
        queryDimensionValues(key, dimensionSourceNumber, dimensionValues);
      }

      // The remaining dimension numbers are ordered by their source value in dimensionMap, and
      // duplicates are removed, to give dimensionList.
      String numberstr = String.join(",", dimensionMap.keySet().toArray(new String[0]));
      List<String> parametersInput = StringUtils.isEmpty(numberstr) ? new ArrayList<>() : Arrays.stream(numberstr.split(",")).sorted(Comparator.comparing(v -> dimensionMap.get(v))).distinct().collect(Collectors.toList());
      paramArr.add(paramObj);

      indexObj.put("parameter", paramArr);
      indexParamArray.add(indexObj);

      JSONObject indexInfo = new JSONObject();
      indexInfo.put("id", titleId);
      indexInfo.put("tagName", tagName);
      indexInfo.put("name", name);
      indexInfo.put("dimensionTypeMap", SerializationUtils.fromJsonString(sPObjJSONObj.getString("dimensionTypeMap"), Map.class));
      indexInfo.put("dimensionList", parametersInput);
      String optionalDimensionNumberStr = sPObjJSONObj.getString("optionalDimensionNumberStr");

      Set<String> optionalDimensionNumber = SerializationUtils.fromJsonString(optionalDimensionNumberStr, Set.class);
      indexInfo.put("optionalDimensionNumber", optionalDimensionNumber);
      // dimensionMap here is the reduced map, so it lacks the removed statistics dimensions, while
      // originalDimensionMap has all of them.
      indexInfo.put("dimensionMap", dimensionMap);
      indexInfo.put("originalDimensionMap", originalDimensionMap);
      indexInfo.put("dimensionNameMap", allDimensionMap);
      indexInfo.put("dimensionsDefaultValues", sPObjJSONObj.getString("dimensionsDefaultValues"));
      indexParamInfos.put(tagName, indexInfo);
    }

    //发送思维链思考消息
    sendChainThinkingAgentMsg(runId, chatSessionId, indexInfoToThinking);
    // Every value is a JSON string except year. Despite its key, year holds the current day
    // formatted as yyyy-MM-dd. indexInfos is written back as it was parsed, including rows skipped
    // for an empty title id.
    Map<String, String> resultMap = new HashMap<>(2);
    resultMap.put("indexTagNameMap", JSONObject.toJSONString(indexTagNameMap));
    resultMap.put("dimensionValues", JSONObject.toJSONString(dimensionValues));
    resultMap.put("parameters", indexParamArray.toJSONString());
    resultMap.put("year", DateFormatUtils.format(new Date(), "yyyy-MM-dd"));
    resultMap.put("indexParamInfos", indexParamInfos.toJSONString());
    resultMap.put("indexInfos", JSON.toJSONString(indexInfos));
    resultMap.put("statisticsMap", JSON.toJSONString(staMap));

    log.info("action: {}, result：{}", action, SerializationUtils.toJsonString(resultMap));

    return resultMap;
  }

  /**
   * 思维链节点发送消息
   */
  private void sendChainThinkingAgentMsg(String runId, String chatSessionId,
      List<Map<String, String>> indexes) {
    // Each index adds three details: name, statistics dimensions and analysis method. A separator
    // line follows the analysis detail of every index except the last, so three indexes produce
    // two separators.
    ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.STATISTIC_DIMENSION);
    int size = indexes.size();
    for (int i = 0; i < size; i++) {
      Map<String, String> index = indexes.get(i);
      ChainThinkInfoDetail detail = new ChainThinkInfoDetail("指标：", index.get("indexName"));
      thinkInfo.getDetails().add(detail);

      detail = new ChainThinkInfoDetail("提取统计维度：", index.get("statistics_dimension"));
      thinkInfo.getDetails().add(detail);

      detail = new ChainThinkInfoDetail("匹配分析方法：", index.get("analysis_type"));
      if (size > 1 && i != size - 1) {
        detail.setShowLine(true);
      }
      thinkInfo.getDetails().add(detail);
    }

    //发送思考结果消息
    ChainThinkingHelper.sendChainThinkingFinishedMsg(chatSessionId, runId, thinkInfo);
    //发送下一阶段，查询参数获取
    ChainThinkingHelper.sendChainThinkingMsg(chatSessionId, ThinkCategoryType.QUERY_CONDITION);
  }

  private void handleThinkingParams(String indexName,
      List<Map<String, String>> indexInfoToThinking,
      JSONObject staResult,
      Map<String, String> allDimensionMap,
      Set<String> staSet) {
    Map<String, String> indexInfo = new HashMap<>(8);
    indexInfo.put("indexName", indexName);
    // "-" stands in when no dimension was recognised. Otherwise the numbers in staSet are turned
    // back into display names through allDimensionMap and joined with commas.
    indexInfo.put("statistics_dimension", "-");
    if (!CollectionUtils.isEmpty(staSet)) {
      List<String> staList = staSet.stream().map(sta -> allDimensionMap.get(sta)).collect(Collectors.toList());
      indexInfo.put("statistics_dimension", String.join(",", staList));
    }
    String analysisType = staResult.getString("analysis_type");
    // The model's analysis_type code is resolved through AnalysisTypeEnum, and the display name of
    // that constant is stored.
    indexInfo.put("analysis_type", AnalysisTypeEnum.getAnalysisTypeEnum(analysisType).getName());

    indexInfoToThinking.add(indexInfo);

  }


  /**
   * 查询维度的取值范围
   */
  private void queryDimensionValues(String key,
      String dimensionSourceNumber,
      Map<String, String> dimensionValues) {

    // A key already present, even with an empty value, is never queried again.
    if (dimensionValues.containsKey(key)) {
      return;
    }

    StringBuilder stringBuilder = new StringBuilder();
    List<QFilter> qFilters = new ArrayList<>(8);
    // Only rows with enable equal to "1" are read, whichever source applies.
    qFilters.add(new QFilter("enable", "=", "1"));

    DynamicObjectCollection dynamicObjects;
    // For a source such as "assistantsource12,34", the marker is stripped and groups becomes [12,
    // 34]. Assistant data details in those groups are then queried. Any other source string is
    // used directly as the entity to query by name.
    if (dimensionSourceNumber.contains("assistantsource")) {
      String assistantsource = dimensionSourceNumber.replace("assistantsource", "");
      String[] split = assistantsource.split(",");
      List<Long> groups = Arrays.stream(split).map(Long::parseLong).collect(Collectors.toList());
      qFilters.add(new QFilter("group", "in", groups));
      dynamicObjects = QueryServiceHelper.query("bos_assistantdata_detail", "id,name",
          qFilters.toArray(new QFilter[0]));
    } else {
      // 查询选择型维度每一行的信息
      dynamicObjects = QueryServiceHelper.query(
          dimensionSourceNumber,
          "name",
          qFilters.toArray(new QFilter[0]));
    }

    if (!CollectionUtils.isEmpty(dynamicObjects)) {
      for (int i = 0; i < dynamicObjects.size(); i++) {
        // Only the first 100 rows contribute, and blank names are skipped. Each name is followed
        // by a comma, so rows A and B give "A,B,".
        if (i < 100) {
          String name = ((DynamicObject) dynamicObjects.get(i)).getString("name");
          if (!StringUtils.isEmpty(name)) {
            stringBuilder.append(name).append(",");
          }
        }
      }
    }
    // An empty string is stored when nothing matched, so the key is still cached.
    dimensionValues.put(key, stringBuilder.toString());

  }

  /**
   * @param allDimensionMap 统计维度（id/name）行
   * @return 避免模型输出名称
   */
  private Set<String> handleStatisticsDimension(JSONObject staResult, Map<String, String> allDimensionMap) {

    Set<String> set = new HashSet<>(1);
    try {
      // Three reverse lookups are built from number→name: name→number, "name(number)"→number and
      // "number(name)"→number. If two numbers share a name, the last one put wins in each
      // name-keyed map.
      Map<String, String> nameNumberMap = new HashMap<>(allDimensionMap.size());
      Map<String, String> nameAndNumberMap = new HashMap<>(allDimensionMap.size());
      Map<String, String> numberAndNameMap = new HashMap<>(allDimensionMap.size());

      allDimensionMap.forEach((k, v) -> {
        nameNumberMap.put(v, k);
        nameAndNumberMap.put(v + "(" + k + ")", k);
        numberAndNameMap.put(k + "(" + v + ")", k);
      });

      JSONArray statisticsDimension = Optional.ofNullable(staResult.getJSONArray("statistics_dimension")).orElseGet(JSONArray::new);
      // Given {"d1":"Dept"}, any of "d1", "Dept", "Dept(d1)" or "d1(Dept)" adds d1. An entry
      // matching none of these forms is dropped.
      statisticsDimension.forEach(v -> {
        String s = String.valueOf(v);
        if (allDimensionMap.containsKey(s)) {
          set.add(s);
        }
        if (nameNumberMap.containsKey(s)) {
          set.add(nameNumberMap.get(s));
        }
        if (nameAndNumberMap.containsKey(s)) {
          set.add(nameAndNumberMap.get(s));
        }
        if (numberAndNameMap.containsKey(s)) {
          set.add(numberAndNameMap.get(s));
        }
      });

      Set<String> sets = new HashSet<>(1);

      // appoint_dimension goes through the same normalisation, but it only rewrites staResult and
      // does not affect the returned set.
      JSONArray appoint_dimension = Optional.ofNullable(staResult.getJSONArray("appoint_dimension")).orElseGet(JSONArray::new);
      appoint_dimension.forEach(v -> {
        String s = String.valueOf(v);
        if (allDimensionMap.containsKey(s)) {
          sets.add(s);
        }
        if (nameNumberMap.containsKey(s)) {
          sets.add(nameNumberMap.get(s));
        }
        if (nameAndNumberMap.containsKey(s)) {
          sets.add(nameAndNumberMap.get(s));
        }
        if (numberAndNameMap.containsKey(s)) {
          sets.add(numberAndNameMap.get(s));
        }
      });

      // staResult is changed in place. The normalised number sets therefore flow into staMap and
      // into the thinking summary through the caller.
      staResult.put("statistics_dimension", set);
      staResult.put("appoint_dimension", sets);

    } catch (Exception e) {
      log.error("handleStatisticsDimension error", e);
    }

    return set;
  }


}
