/*
 * Builds the front-end chart payload and the language-model prompt variables for an indicator
 * query. render splits error rows from the fetched rows and merges the rest. For each indicator it
 * then picks a rendering path from that indicator's statistic settings, and AnalysisSceneHelper
 * fills shared card and header maps through one DiagramPrepareDTO. Those maps are wrapped into
 * chart blocks, with error cards added, and the blocks are sorted by period before being stored on
 * the BizRenderInfo. Finally transferRiskData, getIndexRisk and transferData turn the same rows
 * into risk alerts, per-indicator data and value-tree text for the prompt.
 */
package kd.macc.iba.diagnosis.render.statistic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.dto.DiagramPrepareDTO;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.diagnosis.enums.IndexErrorEnum;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;
import kd.macc.iba.diagnosis.helper.AgentLogUtil;
import kd.macc.iba.diagnosis.helper.MetricInitiateUtil;
import kd.macc.iba.entity.IndexRiskDto;
import kd.macc.iba.entity.IndexRiskRequest;
import kd.macc.iba.enums.ChartTypeEnum;
import kd.macc.iba.indexrisk.IndexRiskHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless utility: every method is static, and all working state lives in local maps and in the
 * DiagramPrepareDTO created for each render call.
 */
public class IndexQueryRenderHandler {

    private static final Log log = LogFactory.getLog(IndexQueryRenderHandler.class);

    /**
     * 整体思路 首先判断统计方式 1. 根据（统计方式 分析类型）进行分类
     *     2. 不同的分析类型数据处理逻辑不同，首先是高级统计比较特殊，需要单独处理 map：key: 唯一数据每个指标
     *        value：使用的图表表头 图表卡 headImg 具备唯一ID cardImg 具备唯一ID
     *     3. 普通对比分析 每个指标数据使用唯一的数字卡、每个周期（公司/维度指标下的）使用唯一的图表展示
     *     4. 复合分析 每个指标数据使用唯一的数字卡、每个图表是由指标数据组合得来，需要进行归类分析
     *     5. 构成分析 每个指标数据使用唯一的数字卡、每个指标下的构成元素组合生成图表形式，需要进行归类分析
     *     6. 波动分析 同优化统计的分析逻辑，采用多个维度点组成在一起进行展示
     *     首先需要将整体数据进行归类（根据分析方式不同）归类完成后进行根据分析方式进行处理，根据分析方式的不同填充不同的图表数据，给前端展示
     *     得到的数据结构如下图表统一展示数据 key(唯一指标) + 组织 + 周期构成, 图表通用页面展示（header ）唯一指标（ cardData ） ）唯一图表不通知区分
     *     header: 表述这个图片是由哪些数据构成 包括
     *       组织 周期（周期，年，月，日） 指标名称
     *       数字卡： 周期（周期处理） 指标名称 公司 指标值维度（如果有不同的维度值）
     *       图表：
     *           饼图： 周期 指标名称 公司 图表拿到后面的维度名称 -名称值 -名称值 -名称值
     *           普通：周期 指标名称 公司维度（如果维度附件类型 展示 维度名称；若是其他展示 维度名称-维度值-）
     *              相关数据：直接展示数据
     *           条形图（构成分析）： 周期、指标名称、公司、历史指标（区分下钻类型）、构成值（根据周期汇总 ）
     */
    public static void render(BizRenderInfo bizData) {
        bizData.getRunId();
        // Only the chat session id, fetched rows and the two statistic objects are kept in locals;
        // the session id tags every AgentLogUtil entry written during this call.
        String chatSessionId = bizData.getChatSessionId();
        bizData.getIdentifyType();
        List<Map<String, Object>> datas = bizData.getFetchDatas();
        JSONObject statisticObj = bizData.getStatistic();
        JSONObject statisticsParam = bizData.getStatisticsParam();
        bizData.getUserInput();
        String jsonData = JSON.toJSONString(datas);
        log.info("IndexQueryRenderHandler statisticObj: {}, statisticsParam: {}", statisticObj, statisticsParam);
        String taskName = ResManager.loadKDString("指标查询取数", "IndexQueryRenderHandler_0", "macc-iba-business");
        // The raw fetched rows are logged before filtering and merging, so the session log shows
        // both the original and the combined data.
        AgentLogUtil.addLog(chatSessionId, taskName, jsonData);
        //剔除错误数据
        List<Map<String, Object>> errorList = datas.stream().filter(it -> it.containsKey("error"))
                .collect(Collectors.toList());
        // Rows carrying an "error" key never reach the chart helpers; they are kept aside in
        // errorList and turned into error cards by handleErrorMsg after the loop.
        datas = datas.stream().filter(it -> !it.containsKey("error")).collect(Collectors.toList());
        //合并相同数据，不同的部分合并到一起
        datas = DataCombineUtil.mergeMaps(datas);
        jsonData = JSON.toJSONString(datas);
        AgentLogUtil.addLog(chatSessionId, "combine data", jsonData);

        // cardMap and headMap share keys: every key in headMap names one chart block, and cardMap
        // holds the cards for that block. Insertion order is kept so blocks come out in the order
        // the helpers created them.
        Map<String, JSONArray> cardMap = new LinkedHashMap<>(1);
        Map<String, JSONObject> headMap = new LinkedHashMap<>(1);
        // Separate maps for comprehensive analysis; they are rendered by
        // handleComprehensiveChartData, which groups the cards into themes by type instead of
        // putting them in one list.
        Map<String, JSONArray> specificCardMap = new LinkedHashMap<>(1);
        Map<String, JSONObject> specificHeadMap = new LinkedHashMap<>(1);
        // Holds the analysis type of the last indicator processed; after the loop it decides the
        // composition-analysis flag for all common blocks and which prompt is chosen.
        String analysisType = "";
        //公共对象
        DiagramPrepareDTO dpDto = new DiagramPrepareDTO();
        dpDto.setStatisticObj(statisticObj);
        dpDto.setStatisticsParam(statisticsParam);
        dpDto.setCardMap(cardMap);
        dpDto.setHeadMap(headMap);
        for (Map<String, Object> data : datas) {
            String indexId = (String) data.get("indexId");
            String askIndexName = (String) Optional.ofNullable(data.get("askIndexName")).orElse("");
            List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("index"))
                    .orElseGet(ArrayList::new);
            // statisticObj is keyed by indexId. An indicator with no entry falls back to
            // defaultStatistic, whose chart_type is "table", so it is rendered as a table.
            JSONObject statistic = statisticObj.getJSONObject(indexId);
            if (Objects.isNull(statistic)) {
                statistic = defaultStatistic();
            }
            //统计方式
            String cartType = (String) Optional.ofNullable(statistic.getString("card_type")).orElse("");
            String chartType = (String) Optional.ofNullable(statistic.getString("chart_type")).orElse("");
            analysisType = (String) Optional.ofNullable(statistic.getString("analysis_type")).orElse("");
            dpDto.setData(data);
            dpDto.setAskIndexName(askIndexName);
            dpDto.setIndexId(indexId);
            dpDto.setIndexDatas(indexDatas);

            // The order of checks matters: analysis type is tested first, and the chart-type
            // checks in the final else only apply when no specific analysis type matched.
            if (AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysisType)) {
                // 打印表格和图表和数字卡片
                String composition_analysis_subtype = (String) Optional.ofNullable(
                        statistic.getString("composition_analysis_subtype")).orElse("");
                List<Map<String, Object>> chartDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("chart"))
                        .orElseGet(ArrayList::new);
                // Subtype "1" skips the value-tree lookups. The cropping value tree is looked up
                // with the composition type rather than the current analysis type, and
                // handleBloodData must run while indexTraceResults is still on the rows, before
                // the removal below.
                if (!"1".equals(composition_analysis_subtype)) {
                    StatisticValueTreeUtil.findDataByManageIdAndLevel(indexDatas,
                            AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue(), IndexExcelEnum.croppingValueTree.getCode());
                    handleBloodData(indexDatas);
                    StatisticValueTreeUtil.findDataByManageIdAndLevel(indexDatas, analysisType, IndexExcelEnum.analysisValueTree.getCode());
                    StatisticValueTreeUtil.findDataByManageIdAndLevel(chartDatas, analysisType, IndexExcelEnum.analysisValueTree.getCode());
                }
                // Comprehensive results are written into the specific maps so they are rendered
                // with the type-grouped theme layout.
                dpDto.setHeadMap(specificHeadMap);
                dpDto.setCardMap(specificCardMap);
                AnalysisSceneHelper.comprehensiveAnalysis(dpDto);
                dpDto.setHeadMap(headMap);
                dpDto.setCardMap(cardMap);
                //移除血缘链和价值树
                indexDatas.forEach(e -> e.remove(IndexExcelEnum.indexTraceResults.getCode()));
                indexDatas.forEach(e -> e.remove(IndexExcelEnum.croppingValueTree.getCode()));
                data.put("index", indexDatas);
                chartDatas.forEach(e -> e.remove(IndexExcelEnum.indexTraceResults.getCode()));
                chartDatas.forEach(e -> e.remove(IndexExcelEnum.croppingValueTree.getCode()));
                data.put("chart", chartDatas);
                // continue skips the fallback number-card check at the end of the loop for this
                // indicator.
                continue;
            } else if (AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue().equals(analysisType)) {
                // 需要补充数据
                List<Map<String, Object>> allList = supplementaryData(data);
                dpDto.setIndexDatas(allList);
                AnalysisSceneHelper.lineChartHandler(dpDto);
                continue;
            } else if (AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysisType)) {
                // With more than one row there is something to compare, so the pre-and-post view
                // is built; a single row is shown as a number card only.
                if (indexDatas.size() > 1) {
                    AnalysisSceneHelper.preAndPostAnalysis(dpDto);
                } else {
                    AnalysisSceneHelper.numberCardHandler(dpDto);
                }
            } else if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysisType) && "bar".equals(chartType)) {
                AnalysisSceneHelper.compositionAnalysis(dpDto);
            } else if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysisType) && "pie".equals(chartType)) {
                //组合加工处理所有的数据
                String composition_analysis_subtype = (String) Optional.ofNullable(
                        statistic.getString("composition_analysis_subtype")).orElse("");
                List<Map<String, Object>> chartDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("chart"))
                        .orElseGet(ArrayList::new);
                // As in the comprehensive branch, subtype "1" skips the value-tree work, and
                // handleBloodData must run before indexTraceResults is removed a few lines below.
                if (!"1".equals(composition_analysis_subtype)) {
                    StatisticValueTreeUtil.findDataByManageIdAndLevel(indexDatas, analysisType, IndexExcelEnum.analysisValueTree.getCode());
                    StatisticValueTreeUtil.findDataByManageIdAndLevel(indexDatas, analysisType, IndexExcelEnum.croppingValueTree.getCode());
                    handleBloodData(indexDatas);
                    data.put("index", indexDatas);
                    // TODO 是否应该是副图
                    StatisticValueTreeUtil.findDataByManageIdAndLevel(chartDatas, analysisType, IndexExcelEnum.analysisValueTree.getCode());
                    StatisticValueTreeUtil.findDataByManageIdAndLevel(chartDatas, analysisType, IndexExcelEnum.croppingValueTree.getCode());
                    data.put("chart", chartDatas);
                }
                // Unlike the comprehensive branch, there is no continue here, so the fallback
                // number-card check below still runs for this indicator.
                AnalysisSceneHelper.compositionAnalysisPie(dpDto);
                //移除血缘链和价值树
                indexDatas.forEach(e -> e.remove(IndexExcelEnum.indexTraceResults.getCode()));
                indexDatas.forEach(e -> e.remove(IndexExcelEnum.croppingValueTree.getCode()));
                data.put("index", indexDatas);
                chartDatas.forEach(e -> e.remove(IndexExcelEnum.indexTraceResults.getCode()));
                chartDatas.forEach(e -> e.remove(IndexExcelEnum.croppingValueTree.getCode()));
                data.put("chart", chartDatas);
            } else {
                // These checks are independent ifs rather than else-ifs, so one indicator can
                // produce more than one card kind, for example a chart plus a number card.
                if ("line".equals(chartType)) {
                    // 可能为折线图
                    // 需要补充数据
                    List<Map<String, Object>> allList = supplementaryData(data);
                    // 折线图 趋势图
                    dpDto.setIndexDatas(allList);
                    AnalysisSceneHelper.lineChartHandler(dpDto);
                }

                if ("bar".equals(chartType)) {
                    // 可能为条形图
                    List<Map<String, Object>> allList = indexCombieProcess(data);
                    // 条形图
                    dpDto.setIndexDatas(allList);
                    AnalysisSceneHelper.barChartHandler(dpDto);
                }
                if ("pie".equals(chartType)) {
                    //饼图
                    AnalysisSceneHelper.pieChartHandler(dpDto);
                }
                // Only when neither a card type nor a chart type was configured and there are more
                // than 5 rows is the view switched to a table. With 6 rows and no settings a table
                // is shown; with 5 rows nothing matches here and the fallback below may add a
                // number card.
                if (StringUtils.isEmpty(cartType) && StringUtils.isEmpty(chartType)
                        && indexDatas.size() > 5) {
                    chartType = "table";
                }
                //表格
                if ("table".equals(chartType)) {
                    AnalysisSceneHelper.tableChartHandler(dpDto);
                }
                //数字卡
                if ("numberCard".equals(cartType)) {
                    AnalysisSceneHelper.numberCardHandler(dpDto);
                }
            }
            //公共处理信息
            //同时存在多个维度时
            //1.动态维度存在时 不知道使用那种方案 组合所有维度到一起 且不分组统计数据 2.组织存在多个 按照组织处理
            //3.存在左右图 以左图为主
            if (cardMap.isEmpty()) {
                AnalysisSceneHelper.numberCardHandler(dpDto);
            }
        }
        //处理计算错误
        handleErrorMsg(errorList, cardMap, headMap);
        // 处理得到指定数据
        JSONArray jsonArray = handleCommonChartData(cardMap, headMap,
                AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysisType));
        JSONArray jsonArray1 = handleComprehensiveChartData(specificCardMap, specificHeadMap);
        jsonArray.addAll(jsonArray1);
        // Sorting happens after both block lists are joined, so comprehensive and common blocks
        // are interleaved by period.
        orderByPeriod(jsonArray);
        JSONObject chartData = new JSONObject();
        // A fresh random key is set on each render so every rendered payload carries its own id.
        chartData.put("key", UUID.randomUUID().toString());
        chartData.put("data", jsonArray);
        bizData.setChartData(chartData);
        // The chart payload is always set, even when every row was an error, but the prompt
        // variables are only filled when at least one valid merged row remains.
        if (CollectionUtils.isEmpty(datas)) {
            return;
        }
        //补充提示词信息
        processPrompt(bizData, analysisType, datas);
    }

    /**
     * 按header中的period降序排列
     */
    private static void orderByPeriod(JSONArray jsonArray) {
        Map<JSONObject, String> collect = jsonArray.stream()
                .map(e -> (JSONObject) e).collect(Collectors.toMap(e -> e, e -> Optional.ofNullable(e.getJSONObject("header")
                        .getString("period")).orElseGet(() -> UUID.randomUUID().toString()), (v1, v2) -> v1));
        jsonArray.sort(Comparator.comparing(collect::get).reversed());
    }

    /**
     * 图表组合指标
     */
    private static List<Map<String, Object>> indexCombieProcess(Map<String, Object> data) {
        List<Map<String, Object>> chartDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("chart"))
                .orElseGet(ArrayList::new);
        List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("index"))
                .orElseGet(ArrayList::new);
        // Rows are grouped by their period value, so a lookup by period name finds every row of
        // that period, for instance one per organization or dimension.
        Map<Object, List<Map<String, Object>>> indexGroup = indexDatas.stream()
                .collect(Collectors.groupingBy(index -> index.get(IndexExcelEnum.period.getCode())));
        Map<Object, List<Map<String, Object>>> chartGroup = chartDatas.stream()
                .collect(Collectors.groupingBy(index -> index.get(IndexExcelEnum.period.getCode())));
        Map<String, Object> periods = (Map<String, Object>) Optional.ofNullable(data.get("periods"))
                .orElseGet(HashMap::new);
        List<String> combineNames = (List<String>) periods.get("combineName");
        List<String> auxiliaryChartNames = (List<String>) periods.get("auxiliaryChartName");
        // 需要去重
        List<String> finalNames = new ArrayList<>(combineNames.size());
        finalNames.addAll(auxiliaryChartNames);
        // Duplicates are removed only from the combine names; auxiliary names are copied as given.
        if (finalNames.isEmpty()) {
            for (String combineName : combineNames) {
                if (!finalNames.contains(combineName)) {
                    finalNames.add(combineName);
                }
            }
        }
        List<Map<String, Object>> finalList = new ArrayList<>(finalNames.size());
        for (String period : finalNames) {
            List<Map<String, Object>> indexList = indexGroup.get(period);
            if (CollectionUtils.isEmpty(indexList)) {
                indexList = chartGroup.get(period);
            }
            if (!CollectionUtils.isEmpty(indexList)) {
                finalList.addAll(indexList);
            }
        }
        return finalList;
    }

    /**
     * 补充数据,先取第一个周期的数据为模板，为缺失数据的周期生成空值数据
     */
    private static List<Map<String, Object>> supplementaryData(Map<String, Object> data) {
        List<Map<String, Object>> chartDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("chart"))
                .orElseGet(ArrayList::new);
        List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("index"))
                .orElseGet(ArrayList::new);
        Map<Object, List<Map<String, Object>>> indexGroup = indexDatas.stream()
                .collect(Collectors.groupingBy(index -> index.get(IndexExcelEnum.period.getCode())));
        Map<Object, List<Map<String, Object>>> chartGroup = chartDatas.stream()
                .collect(Collectors.groupingBy(index -> index.get(IndexExcelEnum.period.getCode())));
        Map<String, Object> periods = (Map<String, Object>) Optional.ofNullable(data.get("periods"))
                .orElseGet(HashMap::new);
        List<String> combineNames = (List<String>) periods.get("combineName");
        List<String> auxiliaryChartNames = (List<String>) periods.get("auxiliaryChartName");
        List<String> combineIds = (List<String>) periods.get("combineId");
        List<String> auxiliaryChartIds = (List<String>) periods.get("auxiliaryChartId");
        // 需要去重
        List<String> finalNames = new ArrayList<>(combineNames.size());
        finalNames.addAll(auxiliaryChartNames);
        if (finalNames.isEmpty()) {
            for (String combineName : combineNames) {
                if (!finalNames.contains(combineName)) {
                    finalNames.add(combineName);
                }
            }
        }
        List<Map<String, Object>> fakeList = new ArrayList<>(finalNames.size());
        // A template exists only when there are chart rows and at least one grouped index period.
        // It is the first group in the grouping map's iteration order, which is not necessarily
        // the earliest period. Without a template, missing periods add no rows.
        if (!CollectionUtils.isEmpty(chartDatas) && !indexGroup.isEmpty()) {
            fakeList = indexGroup.values().stream().findFirst().get();
        }
        List<Map<String, Object>> finalList = new ArrayList<>(finalNames.size());
        for (String period : finalNames) {
            List<Map<String, Object>> indexList = indexGroup.get(period);
            if (CollectionUtils.isEmpty(indexList)) {
                indexList = chartGroup.get(period);
            }
            if (CollectionUtils.isEmpty(indexList)) {
                indexList = new ArrayList<>(1);
                for (Map<String, Object> index : fakeList) {
                    // The copy is shallow, so nested objects are shared with the template row
                    // except allDimension and deriveIndex, which are replaced below by deep copies.
                    Map<String, Object> indexCopy = new HashMap<>(1);
                    indexCopy.putAll(index);
                    indexCopy.put(IndexExcelEnum.period.getCode(), period);
                    indexCopy.put(IndexExcelEnum.actualValue.getCode(), "");
                    JSONArray deriveIndex = JSON.parseArray(JSON.toJSONString(Optional.ofNullable(indexCopy.get(IndexExcelEnum.deriveIndex.getCode()))
                            .orElseGet(JSONArray::new)));
                    if (indexCopy.get(IndexExcelEnum.deriveIndex.getCode()) != null) {
                        indexCopy.put(IndexExcelEnum.deriveIndex.getCode(), deriveIndex);
                    }
                    // Derived indicator values are cleared so the blank period shows no figures
                    // for derived indicators either.
                    deriveIndex.forEach(e -> ((JSONObject) e).put("value", ""));
                    JSONArray allDimension = (JSONArray) Optional.ofNullable(indexCopy.get(IndexExcelEnum.allDimension.getCode()))
                            .orElseGet(JSONArray::new);
                    // allDimension is deep-copied through a JSON round trip, so renaming the
                    // period dimension does not change the template row it came from.
                    JSONArray allDimensionCopy = JSON.parseArray(JSON.toJSONString(allDimension));
                    for (int i = 0; i < allDimensionCopy.size(); i++) {
                        JSONObject dim = allDimensionCopy.getJSONObject(i);
                        // Dimension type "1" is the period dimension. Its name becomes the
                        // requested period, and its value becomes the id at the same position in
                        // combineId, or else in auxiliaryChartId. Example: if "Feb" is index 1 of
                        // combineName, the value is combineId[1]. The break ends the dimension
                        // loop once an id is found.
                        if ("1".equals(dim.getString("dimensionType"))) {
                            dim.put("name", period);
                            String name = period;
                            int j = combineNames.indexOf(name);
                            if (j >= 0) {
                                dim.put("value", combineIds.get(j));
                                break;
                            }
                            j = auxiliaryChartNames.indexOf(name);
                            if (j >= 0) {
                                dim.put("value", auxiliaryChartIds.get(j));
                                break;
                            }
                        }
                    }
                    indexCopy.put(IndexExcelEnum.allDimension.getCode(), allDimensionCopy);
                    indexList.add(indexCopy);
                }
            }
            finalList.addAll(indexList);
        }
        return finalList;
    }

    //补充提示词信息
    private static void processPrompt(BizRenderInfo bizData, String analysisType,
            List<Map<String, Object>> dataList) {
        String chatSessionId = bizData.getChatSessionId();
        String userInput = bizData.getUserInput();
        AnalysisTypeEnum analysisTypeEnum = AnalysisTypeEnum.getAnalysisTypeEnum(analysisType);
        //提示词
        String promptNumber = analysisTypeEnum.getPromptNumber();
        if (StringUtils.isNotEmpty(promptNumber)) {
            bizData.setPromptNumber(promptNumber);
            Map<String, String> promptVarMap = new HashMap<>(4);
            // Fluctuation analysis gets no "alert" variable, so no risk query is made for it.
            if (!Objects.equals(analysisTypeEnum, AnalysisTypeEnum.FLUCTUATION_ANALYSIS)) {
                // 指标风险
                JSONObject riskData = transferRiskData(dataList);
                // An empty JSON object is still put under "alert" when no indicator has a risk.
                promptVarMap.put("alert", riskData.toJSONString());
            }

            // transferData also strips analysisValueTree from the rows, so this step must stay
            // after all rendering that reads those rows.
            JSONObject analysisData = transferData(dataList, bizData.getStatistic());
            String jsonData = JSON.toJSONString(analysisData);
            String title = ResManager.loadKDString("指标分析查询数据", "IndexQueryRenderHandler_0", "macc-iba-business");
            AgentLogUtil.addLog(chatSessionId, title + chatSessionId, jsonData);
            promptVarMap.put("DATA", analysisData.toJSONString());
            promptVarMap.put("INPUT", userInput);
            bizData.setPromptVarMap(promptVarMap);
        }
    }

    /**
     * 组装指标风险数据
     */
    private static JSONObject transferRiskData(List<Map<String, Object>> datas) {
        JSONObject returnData = new JSONObject();
        for (Map<String, Object> data : datas) {
            JSONObject jsonObject = new JSONObject();
            String askIndexName = (String) Optional.ofNullable(data.get("askIndexName")).orElse("");
            List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("index"))
                    .orElseGet(ArrayList::new);
            Map<String, String> indexRisk = getIndexRisk(indexDatas);
            StringBuilder riskStr = new StringBuilder();
            riskStr.append(indexRisk.values().stream().collect(Collectors.joining("；")));
            if (riskStr.length() > 0) {
                jsonObject.put(ResManager.loadKDString("风险项", "IndexQueryRenderHandler_7", "macc-iba-business"), riskStr.toString());
                returnData.put(askIndexName, jsonObject);
            }
        }
        return returnData;
    }

    /**
     * 组装提示词所需的指标分析数据：分析要求、本期数据、副图数据、价值树
     */
    private static JSONObject transferData(List<Map<String, Object>> datas, JSONObject statisticObj) {
        JSONObject returnData = new JSONObject();
        for (Map<String, Object> data : datas) {
            String indexId = (String) data.get("indexId");
            JSONObject statistic = statisticObj.getJSONObject(indexId);
            if (Objects.isNull(statistic)) {
                statistic = defaultStatistic();
            }
            String analysis_type = (String) Optional.ofNullable(statistic.getString("analysis_type")).orElse("");
            String composition_analysis_subtype = (String) Optional.ofNullable(
                    statistic.getString("composition_analysis_subtype")).orElse("");
            JSONObject jsonObject = new JSONObject();
            String askIndexName = (String) Optional.ofNullable(data.get("askIndexName")).orElse("");
            Map<String, Object> periods = (Map<String, Object>) Optional.ofNullable(data.get("periods"))
                    .orElseGet(HashMap::new);
            List<String> combineNames = (List<String>) periods.get("combineName");
            String combineNameStr = combineNames.stream().collect(Collectors.joining(","));
            List<String> auxiliaryChartNames = (List<String>) periods.get("auxiliaryChartName");
            String auxiliaryChartNameStr = auxiliaryChartNames.stream().collect(Collectors.joining(","));
            List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("index"))
                    .orElseGet(ArrayList::new);
            List<Map<String, Object>> chartDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("chart"))
                    .orElseGet(ArrayList::new);
            //价值树指标也补充到本期数据里面
            StringBuilder treeStr = new StringBuilder();
            List<Map<String, Object>> treeDatas = new ArrayList<>(10);
            treeDatas.addAll(indexDatas);
            treeDatas.addAll(chartDatas);
            // The value-tree text is collected from main and chart rows together before
            // analysisValueTree is removed; removing it first would leave the text empty and would
            // also send the raw tree in the current-period data.
            PromptDataFilterUtil.transformValueTree(treeDatas, treeStr);
            indexDatas.forEach(e -> e.remove(IndexExcelEnum.analysisValueTree.getCode()));
            chartDatas.forEach(e -> e.remove(IndexExcelEnum.analysisValueTree.getCode()));

            //本期数据
            JSONObject combineIndex = PromptDataFilterUtil.transformChinese(indexDatas);
            //副图数据
            JSONObject chartIndex = PromptDataFilterUtil.transformChinese(chartDatas);
            if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type)
                    || AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type)) {
                String subAnaStr = "";
                // Subtype "0" asks for indicator composition, "1" for dimension composition, and
                // any other value, including empty, asks for both.
                if ("0".equals(composition_analysis_subtype)) {
                    subAnaStr = ResManager.loadKDString("一、指标构成", "IndexQueryRenderHandler_8",
                            "macc-iba-business");
                } else if ("1".equals(composition_analysis_subtype)) {
                    subAnaStr = ResManager.loadKDString("一、维度构成", "IndexQueryRenderHandler_9",
                            "macc-iba-business");
                } else {
                    subAnaStr = ResManager.loadKDString("一、维度构成；二、指标构成", "IndexQueryRenderHandler_10", "macc-iba-business");
                }
                jsonObject.put(ResManager.loadKDString("本次分析需要：", "IndexQueryRenderHandler_2",
                        "macc-iba-business"), subAnaStr);
            }
            jsonObject.put(ResManager.loadKDString("本期数据", "IndexQueryRenderHandler_3",
                    "macc-iba-business"), combineIndex);
            // 构成分析和综合分析没有副图信息
            if (!AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type)
                    && !AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type)) {
                jsonObject.put(ResManager.loadKDString("副图数据", "IndexQueryRenderHandler_5",
                        "macc-iba-business"), chartIndex);
            }
            if (treeStr.length() > 0) {
                jsonObject.put(ResManager.loadKDString("价值树", "IndexQueryRenderHandler_6",
                        "macc-iba-business"), treeStr.toString());
            }
            returnData.put(askIndexName, jsonObject);
        }

        return returnData;
    }

    /**
     * 按公司、周期、其他维度匹配指标及其派生指标的风险信息，key为维度组合 + 指标
     *
     * @param indexDatas 入参
     */
    private static Map<String, String> getIndexRisk(List<Map<String, Object>> indexDatas) {
        Map<String, String> result = new HashMap<>(8);
        if (CollectionUtils.isEmpty(indexDatas)) {
            return result;
        }
        // The first non-null manageId is used as the indicator id for the main query and is stored
        // for every main row key, so all main rows are matched against that one id.
        long fasIndexId = 0;
        Set<Long> orgIds = new HashSet<>(8);
        Set<Long> analysisPeriodIds = new HashSet<>(8);
        Map<String, Map<String, List<String>>> riskMap = new HashMap<>(8);
        Set<Long> derivedIds = new HashSet<>(1);
        //key：指标key value：派生指标key
        Map<String, Set<String>> manageDerivedMap = new HashMap<>(8);
        Map<String, Long> keyManageMap = new HashMap<>(8);
        for (Map<String, Object> indexData : indexDatas) {
            String keyStr = PromptDataFilterUtil.dimCombine(indexData);
            Object manageId = indexData.get("manageId");
            if (fasIndexId == 0 && manageId != null) {
                fasIndexId = Long.parseLong(manageId.toString());
            }
            Map<String, List<String>> risk = new HashMap<>(8);
            JSONArray allDimension = JSON.parseArray(indexData.get("allDimension").toString());
            Set<String> otherDimension = new HashSet<>(8);
            // Dimension type "0" gives the organization id and "1" the period id; each is kept as
            // a one-element list, a later dimension of the same type replaces it, and both are
            // also collected for the query. Any other dimension contributes its name, not its
            // value, to "other". The organization and period values must parse as longs.
            for (int i = 0; i < allDimension.size(); i++) {
                JSONObject jsonObject = allDimension.getJSONObject(i);
                String dimensionType = jsonObject.getString("dimensionType");
                String value = jsonObject.getString("value");
                String name = jsonObject.getString("name");
                if ("0".equals(dimensionType)) {
                    orgIds.add(Long.parseLong(value));
                    risk.put("org", Collections.singletonList(value));
                } else if ("1".equals(dimensionType)) {
                    analysisPeriodIds.add(Long.parseLong(value));
                    risk.put("period", Collections.singletonList(value));
                } else {
                    otherDimension.add(name);
                }
            }
            risk.put("other", new ArrayList<>(otherDimension));
            // Keys join the dimension combination and the indicator name with "；", and derived
            // keys use the derived name in the same way, so a main indicator and its derived
            // indicators on one row share the same risk dimensions.
            String riskKey = keyStr + "；" + indexData.get("index");
            riskMap.put(riskKey, risk);
            keyManageMap.put(riskKey, fasIndexId);
            JSONArray deriveIndex = (JSONArray) Optional.ofNullable(indexData.get("deriveIndex"))
                    .orElseGet(JSONArray::new);
            Set<String> derivedKeys = new HashSet<>(6);
            for (int i = 0; i < deriveIndex.size(); i++) {
                JSONObject derive = deriveIndex.getJSONObject(i);
                String deriveManageId = derive.getString("manageId");
                // Only derived indicators with fetchtype "1" and a manageId are queried; each one
                // triggers a separate risk query with the same organization and period lists.
                if ("1".equals(derive.getString("fetchtype")) && !StringUtils.isEmpty(deriveManageId)) {
                    long deriveManageIdNum = Long.parseLong(deriveManageId);
                    derivedIds.add(deriveManageIdNum);
                    String dkey = keyStr + "；" + derive.getString("name");
                    riskMap.put(dkey, risk);
                    derivedKeys.add(dkey);
                    keyManageMap.put(dkey, deriveManageIdNum);
                }
            }
            manageDerivedMap.computeIfAbsent(riskKey, k -> new HashSet<>(1)).addAll(derivedKeys);
        }
        IndexRiskRequest request = new IndexRiskRequest();
        request.setFasIndexId(fasIndexId);
        request.setAnalysisPeriodIds(new ArrayList<>(analysisPeriodIds));
        request.setOrgIds(new ArrayList<>(orgIds));
        log.info("IndexQueryRenderHandler.getIndexRisk request:id {}, {}, {}", request.getFasIndexId(),
                request.getOrgIds(), request.getAnalysisPeriodIds());
        // The request object is reused: after the main query only the indicator id is changed for
        // each derived query, and all results are pooled into one list.
        List<IndexRiskDto> indexRiskDtos = IndexRiskHelper.queryRiskInfos(request);
        for (Long derivedId : derivedIds) {
            request.setFasIndexId(derivedId);
            indexRiskDtos.addAll(IndexRiskHelper.queryRiskInfos(request));
        }
        if (CollectionUtils.isEmpty(indexRiskDtos)) {
            return result;
        }
        Set<Map.Entry<String, Map<String, List<String>>>> entries = riskMap.entrySet();
        for (Map.Entry<String, Map<String, List<String>>> entry : entries) {
            String key = entry.getKey();
            Long manageId = keyManageMap.get(key);
            Map<String, List<String>> value = entry.getValue();
            List<String> org = value.get("org");
            List<String> period = value.get("period");
            List<String> other = value.get("other");
            String desc = "";
            for (IndexRiskDto indexRiskDto : indexRiskDtos) {
                List<String> otherDimensionIds = Optional.ofNullable(indexRiskDto.getOtherDimensionIds())
                        .orElseGet(() -> new ArrayList<>(1));
                // A record matches only with the same indicator id, organization and period, and
                // exactly the same set of other dimensions: equal size and every dimension name
                // present. The first matching record wins, and its description gets its rules
                // appended with "，". Example: desc "Margin low" with rules [r1, r2] gives "Margin
                // low，r1，r2".
                if (Objects.equals(manageId, indexRiskDto.getFasIndexId()) && org.contains(indexRiskDto.getOrgId())
                        && period.contains(indexRiskDto.getPeriodId()) && other.size() == otherDimensionIds.size()) {
                    // 判断otherDimensionIds包含所有other
                    boolean flag = true;
                    for (String otherDimensionId : other) {
                        if (!otherDimensionIds.contains(otherDimensionId)) {
                            flag = false;
                            break;
                        }
                    }
                    if (!flag) {
                        continue;
                    }
                    desc = indexRiskDto.getDesc();
                    List<String> rule = indexRiskDto.getRule();
                    if (!CollectionUtils.isEmpty(rule)) {
                        desc = desc + "，" + String.join("，", rule);
                    }
                    break;
                }
            }

            if (StringUtils.isEmpty(desc)) {
                continue;
            }
            result.put(key, desc);
        }
        Map<String, String> finalResult = new HashMap<>(8);
        // Only keys of main rows make it into the result. Each one joins its own description and
        // those of its derived keys with "、", skipping empty ones; a key with nothing to join is
        // left out.
        for (Map.Entry<String, Set<String>> entry : manageDerivedMap.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            StringJoiner joiner = new StringJoiner("、");
            String desc = result.get(key);
            if (!StringUtils.isEmpty(desc)) {
                joiner.add(desc);
            }
            for (String derivedKey : value) {
                String dDesc = result.get(derivedKey);
                if (!StringUtils.isEmpty(dDesc)) {
                    joiner.add(dDesc);
                }
            }
            if (joiner.length() > 0) {
                finalResult.put(key, joiner.toString());
            }
        }
        return finalResult;
    }

    /**
     * 默认统计
     */
    public static JSONObject defaultStatistic() {
        JSONObject statistic = new JSONObject();
        statistic.put("card_type", "");
        statistic.put("chart_type", "table");
        statistic.put("analysis_type", "");
        statistic.put("result_limit_number", "");
        statistic.put("sorting_dimension", "");
        statistic.put("sorting_method", "");
        statistic.put("time_merge_granularity", "");
        statistic.put("statistics_dimension", new JSONArray());
        statistic.put("index_name", "");
        statistic.put("indexId", "");
        return statistic;
    }

    private static final String TABLESIGN = "table";
    private static final String NUMBERCARDSIGN = "numberCard";

    /**
     * 处理对应CardData 数据 普通对比分析、波动分析、构成分析（出数字卡的部分）
     *
     * @param cardMap             图表
     * @param headerMap           表头
     * @param isCompositionAnalyz 是否是构成分析 特殊处理图表
     */
    private static JSONArray handleCommonChartData(Map<String, JSONArray> cardMap, Map<String, JSONObject> headerMap,
            boolean isCompositionAnalyz) {
        JSONArray data = new JSONArray();
        Set<Map.Entry<String, JSONObject>> entries = headerMap.entrySet();
        for (Map.Entry<String, JSONObject> entry : entries) {
            String key = entry.getKey();
            JSONObject header = entry.getValue();
            JSONArray list = cardMap.get(key);
            if (Objects.isNull(header)) {
                header = new JSONObject();
                header.put("show", false);
            }
            JSONObject dataObj = new JSONObject();
            dataObj.put("id", UUID.randomUUID().toString());
            dataObj.put("header", header);
            JSONArray results = new JSONArray();
            JSONObject verison = new JSONObject();
            verison.put("version", "");
            verison.put("number", "");
            JSONArray themes = new JSONArray();
            JSONObject theme = new JSONObject();
            theme.put("id", UUID.randomUUID().toString());
            theme.put("list", list);
            if (!isCompositionAnalyz) {
                JSONObject operations = new JSONObject();
                operations.put("key", "indexDrillingIn");
                operations.put("name", ResManager.loadKDString("指标下钻", "IndexQueryRenderHandler_15",
                        "macc-iba-business"));
                theme.put("operations", Collections.singletonList(operations));
            }
            themes.add(theme);
            verison.put("themes", themes);
            results.add(verison);
            dataObj.put("results", results);
            data.add(dataObj);
        }
        return data;
    }

    /**
     * 处理综合分析
     */
    private static JSONArray handleComprehensiveChartData(Map<String, JSONArray> cardMap,
            Map<String, JSONObject> headerMap) {
        JSONArray data = new JSONArray();
        Set<Map.Entry<String, JSONObject>> entries = headerMap.entrySet();
        for (Map.Entry<String, JSONObject> entry : entries) {
            String key = entry.getKey();
            JSONObject header = entry.getValue();
            JSONArray list = cardMap.get(key);
            if (Objects.isNull(header)) {
                header = new JSONObject();
                header.put("show", false);
            }
            JSONObject dataObj = new JSONObject();
            dataObj.put("id", UUID.randomUUID().toString());
            dataObj.put("header", header);
            JSONArray results = new JSONArray();
            JSONObject verison = new JSONObject();
            verison.put("version", "");
            verison.put("number", "");
            // groupingBy uses a HashMap, so the order of the type themes is not fixed.
            Map<String, List<Object>> listGroup = list.stream().filter(e -> !((JSONObject) e).containsKey("group"))
                    .collect(Collectors.groupingBy(e -> ((JSONObject) e).getString("type")));
            Set<Map.Entry<String, List<Object>>> entries1 = listGroup.entrySet();
            JSONArray themes = new JSONArray();
            for (Map.Entry<String, List<Object>> entry1 : entries1) {
                List<Object> value = entry1.getValue();
                JSONObject theme = new JSONObject();
                theme.put("id", UUID.randomUUID().toString());
                theme.put("list", value);
                themes.add(theme);
            }
            List<Object> groupList = list.stream().filter(e -> ((JSONObject) e).containsKey("group"))
                    .collect(Collectors.toList());
            if (kd.bos.util.CollectionUtils.isNotEmpty(groupList)) {
                JSONObject theme = new JSONObject();
                theme.put("id", UUID.randomUUID().toString());
                theme.put("list", groupList);
                themes.add(theme);
            }
            JSONObject operations = new JSONObject();
            operations.put("key", "indexDrillingIn");
            operations.put("name", ResManager.loadKDString("指标下钻", "IndexQueryRenderHandler_15",
                    "macc-iba-business"));
            themes.getJSONObject(0).put("operations", Collections.singletonList(operations));
            verison.put("themes", themes);
            results.add(verison);
            dataObj.put("results", results);
            data.add(dataObj);
        }
        return data;
    }

    /**
     * Turns error rows into error cards in the common maps. Every error other than NOT_FIND is
     * combined into one message on one card with a hidden header under a random key. Each NOT_FIND
     * error gets its own card with a header built from its period, organization, industry and
     * change type.
     */
    private static void handleErrorMsg(List<Map<String, Object>> errorList, Map<String, JSONArray> cardMap,
            Map<String, JSONObject> headMap) {
        // 先处理非数据类的提示语
        List<Map<String, Object>> selfErrorList = errorList.stream()
                .filter(e -> !IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error")))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(selfErrorList)) {
            String customMsg = MetricInitiateUtil.getCustomErrorMsg(selfErrorList);
            String key = UUID.randomUUID().toString();
            JSONObject header = new JSONObject();
            header.put("show", false);
            headMap.put(key, header);
            JSONArray arr = new JSONArray();
            JSONObject card = new JSONObject();
            card.put("id", key);
            card.put("type", ChartTypeEnum.PIE.getType());
            card.put("msg", customMsg);
            card.put("msgType", "Error");
            card.put("noDrilling", true);
            card.put("index", "");
            card.put("title", "");
            arr.add(card);
            cardMap.put(key, arr);
        }
        // 默认错误信息
        List<Map<String, Object>> defaultErrorList = errorList.stream()
                .filter(e -> IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error")))
                .collect(Collectors.toList());
        String errorInfo = ResManager.loadKDString(
                "抱歉，由于缺乏具体的财务数据，无法为您提供%s的相关数据。您可以查阅相关资料或使用数据分析工具来完成这一任务。", "FecthIndexNewUtil_6",
                "macc-iba-business");
        for (Map<String, Object> error : defaultErrorList) {
            String msg = MetricInitiateUtil.singleErrorMsg(error);
            Map<String, Object> data = (Map<String, Object>) error.get("data");
            String errMsg = String.format(errorInfo, msg);
            String index = (String) Optional.ofNullable(data.get("index")).orElse("");
            String orgnazition = (String) Optional.ofNullable(data.get("orgnazition")).orElse("");
            String changeType = (String) Optional.ofNullable(data.get("changeType")).orElse("");
            String industry = (String) Optional.ofNullable(data.get("industry")).orElse("");
            String period = (String) Optional.ofNullable(data.get("period")).orElseGet(() -> "[]");
            // The period field must be a JSON array of strings; it defaults to "[]", which gives
            // an empty period text. Example: ["2024-01","2024-02"] becomes "2024-01、2024-02".
            List<String> periodList = JSON.parseArray(period, String.class);
            String periodStr = String.join("、", periodList);
            JSONObject otherDimension = (JSONObject) Optional.ofNullable(data.get("otherDimension"))
                    .orElseGet(JSONObject::new);
            String otherDimStr = otherDimension.values().stream().filter(e -> StringUtils.isNotEmpty(e.toString()))
                    .map(String::valueOf).collect(Collectors.joining("_"));
            // Errors that share an organization, period text and indicator go under the same key,
            // so their cards end up in one block and the last error's header is kept.
            String key = orgnazition + "_" + periodStr + "_" + index;
            JSONObject header = StatisticRenderUtil.headerDesigner(periodStr, orgnazition, industry, changeType);
            JSONObject card = new JSONObject();
            String uuid = UUID.randomUUID().toString();
            card.put("id", uuid);
            card.put("type", ChartTypeEnum.PIE.getType());
            card.put("msg", errMsg);
            card.put("msgType", "Error");
            card.put("noDrilling", true);
            // Non-empty values of the other dimensions are joined with "_" and appended to the
            // indicator name so cards for the same indicator can be told apart. Example: index
            // "Revenue" with one dimension value "East" gives "Revenue_East".
            String tag = StringUtils.isNotEmpty(otherDimStr) ? index + "_" + otherDimStr : index;
            card.put("index", tag);
            card.put("identity", uuid);
            card.put("title", tag);
            cardMap.computeIfAbsent(key, k -> new JSONArray()).add(card);
            headMap.put(key, header);
        }
    }

    /**
     * Copies the composition blood chart out of each row's trace results into the row's bloodChart
     * field, writing an empty object when either level is missing, so the helpers always find a
     * JSONObject there. It must run before render removes indexTraceResults.
     */
    private static void handleBloodData(List<Map<String, Object>> indexDatas) {
        for (Map<String, Object> data : indexDatas) {
            JSONObject indexTraceResults = (JSONObject) Optional.ofNullable(
                    data.get(IndexExcelEnum.indexTraceResults.getCode())).orElseGet(JSONObject::new);
            JSONObject treeData = (JSONObject) Optional.ofNullable(
                    indexTraceResults.getJSONObject(AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue() + "bloodChart"))
                    .orElseGet(JSONObject::new);
            data.put(IndexExcelEnum.bloodChart.getCode(), treeData);
        }
    }
}
