/*
 * Turns a JSON-serialized attribution result from the first fetched data row into a nested chart
 * payload for a chat session. The constructor parses the result. render() first sends any error
 * messages to the chat session, then groups results by organization and period and stores a map
 * holding a random key and a data list on the BizRenderInfo. Each group becomes a header with the
 * organization and period names, plus a single theme whose list holds one entry per index
 * attribution followed by one per dimension attribution. Successful entries carry chart maps and
 * failed ones carry ErrorMessage maps. AgentIndex objects are built lazily and cached by id for
 * the whole render, and the display precision is read once per instance.
 */
package kd.macc.iba.attribution;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.iba.attribution.dim.model.DimInfluence;
import kd.macc.iba.attribution.dim.model.DimValueInfluence;
import kd.macc.iba.attribution.dim.model.DimensionAttributionResult;
import kd.macc.iba.attribution.index.model.FasIndexValue;
import kd.macc.iba.attribution.index.model.IndexAttributionResult;
import kd.macc.iba.attribution.index.model.IndexContributionValue;
import kd.macc.iba.attribution.index.model.ValueTreeAttributionResult;
import kd.macc.iba.attribution.index.model.ValueTreeNodeAttributionData;
import kd.macc.iba.attribution.model.AttributionGroupResult;
import kd.macc.iba.attribution.model.AttributionResult;
import kd.macc.iba.attribution.model.DimSingleValue;
import kd.macc.iba.attribution.model.DimSingleValueName;
import kd.macc.iba.attribution.model.DimensionGroupResult;
import kd.macc.iba.diagnosis.chat.ChatMsgSender;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.AttributionTypeEnum;
import kd.macc.iba.diagnosis.enums.ChartUnitEnum;
import kd.macc.iba.diagnosis.enums.TipEnum;
import kd.macc.iba.diagnosis.msg.ErrorMessageMsg;
import kd.macc.iba.diagnosis.param.TaskFlowParam;
import kd.macc.iba.diagnosis.utils.CommonUtil;
import kd.macc.iba.enums.ValueTreeNodeType;
import kd.macc.iba.helper.SystemParamHelper;
import kd.macc.iba.model.agent.AgentIndex;
import kd.macc.iba.valuetree.model.ValueTreeNode;

/**
 * 归因结果渲染器
 */
public class AttributionResultRender {
    private static final Log logger = LogFactory.getLog(AttributionResultRender.class);
    /**
     * Placeholder returned when a value or a change rate cannot be produced, and when unit
     * formatting yields an empty string.
     */
    private static final String EMPTY_INDEX_VALUE = "-";
    // 业务数据
    private final BizRenderInfo bizRenderInfo;
    // 指标缓存
    private final Map<Long, AgentIndex> agentIndexMap = new HashMap<>(4);
    // 归因分析结果
    private final AttributionResult attributionResult;

    /**
     * Built once in the constructor from the render info; this class only reads its chat session
     * id, as the target of error messages.
     */
    private final TaskFlowParam taskFlowParam;

    // 指标展示精度
    private final int indexDisplayPrecision = SystemParamHelper.getIndexDisplayPrecision();


    /**
     * Only the first fetched row is read, and it must hold a String under "attributionResult". An
     * empty fetch list makes get(0) throw, and a non-String value fails the cast before anything
     * is parsed.
     */
    public AttributionResultRender(BizRenderInfo bizRenderInfo) {
        this.bizRenderInfo = bizRenderInfo;
        String attributionResultStr = (String) bizRenderInfo.getFetchDatas().get(0).get("attributionResult");
        this.attributionResult = JSON.parseObject(attributionResultStr, AttributionResult.class);
        this.taskFlowParam = new TaskFlowParam(bizRenderInfo.getIdentifyType(),
                bizRenderInfo.getChatSessionId(), bizRenderInfo.getRunId(), bizRenderInfo.getUserInput());
    }

    /**
     * Errors are sent before the chart is built, so they reach the chat even when no group
     * produces chart data. The method returns nothing; its output is the chart data set on
     * bizRenderInfo.
     */
    public void render() {
        logger.info("render attribution result start");
        renderErrorMsg();
        renderAttributionResult();
        logger.info("render attribution result end");
    }

    /**
     * Expects a non-null list, since isEmpty is called on it directly. All errors go out as one
     * JSON array in a single message rather than one message each.
     */
    private void renderErrorMsg() {
        List<ErrorMessageMsg> errorMsgList = attributionResult.getErrorMsgList();
        if (errorMsgList.isEmpty()) {
            return;
        }
        // 发送错误消息
        ChatMsgSender.sendMsg(taskFlowParam.getChatSessionId(), JSON.toJSONString(errorMsgList));
    }

    /**
     * When there are no organization/period groups, chartData is never set on bizRenderInfo. A
     * fresh UUID key is generated on every render.
     */
    private void renderAttributionResult() {
        // 按组织和时间分组
        List<AttributionGroupResult> groupResults = attributionResult.groupByOrgPeriod();
        if (groupResults.isEmpty()) {
            return;
        }
        List<Map<String, Object>> chartDataList = buildAttributionResultData(groupResults);
        // 图表数据
        JSONObject chartData = new JSONObject();
        chartData.put("key", CommonUtil.getUUID());
        chartData.put("data", chartDataList);
        bizRenderInfo.setChartData(chartData);
    }

    /**
     * Produces one map per group, in the same order as the groups. The map is added to the list
     * before the group is checked, so a group with neither index nor dimension results still
     * leaves an empty map in the output.
     */
    private List<Map<String, Object>> buildAttributionResultData(List<AttributionGroupResult> groupResults) {
        List<Map<String, Object>> chartDataList = new ArrayList<>(groupResults.size());
        // 遍历组织和时间
        for (int i = 0; i < groupResults.size(); i++) {
            Map<String, Object> chartDataMap = new HashMap<>(4);
            chartDataList.add(chartDataMap);
            AttributionGroupResult attributionGroupResult = groupResults.get(i);
            // 取一条结果
            DimensionGroupResult dimGroupResult = null;
            if (!attributionGroupResult.getIndexAttributionResults().isEmpty()) {
                // Index results are preferred over dimension results as the representative. Its
                // agent index id picks the AgentIndex that supplies the organization and period
                // dimension numbers and is passed to every entry of this group.
                dimGroupResult = attributionGroupResult.getIndexAttributionResults().get(0).getGroupResult();
            } else if (!attributionGroupResult.getDimensionAttributionResults().isEmpty()) {
                dimGroupResult = attributionGroupResult.getDimensionAttributionResults().get(0).getGroupResult();
            } else {
                continue;
            }
            chartDataMap.put("id", CommonUtil.getUUID());
            // 指标
            AgentIndex agentIndex = getAgentIndex(dimGroupResult.getAgentIndexId());
            String orgDimNumber = agentIndex.getOrgDim().getDimension().getNumber();
            // 获取时间维度编码
            String periodDimNumber = agentIndex.getPeriodDim().getDimension().getNumber();
            // 头部
            Map<String, Object> header = new HashMap<>(4);
            // The header is always shown, and its "other" text is always empty.
            header.put("show", true);
            // 组织
            String orgValueName = dimGroupResult.getDimGroups().stream()
                    .filter(dimSingleValue -> dimSingleValue.getDimNumber().equals(orgDimNumber))
                    .findFirst().map(DimSingleValueName::getDimValueName).orElse("");
            // The organization name comes from the first dimension group whose number equals the
            // organization dimension number. When no group matches, it is an empty string.
            header.put("org", orgValueName);
            // 时间
            String periodValueName = dimGroupResult.getDimGroups().stream()
                    .filter(dimSingleValue -> dimSingleValue.getDimNumber().equals(periodDimNumber))
                    .findFirst().map(DimSingleValueName::getDimValueName).orElse("");
            // Resolved the same way as the organization name but against the period dimension
            // number, with "" when no group matches.
            header.put("period", periodValueName);
            // 其他信息
            header.put("other", "");
            chartDataMap.put("header", header);
            // 结果数据
            List<Map<String, Object>> results = new ArrayList<>(2);
            // Nesting is results, then a single result with empty number and version, then a
            // single theme with a fresh id, then the list of attribution entries. Only one element
            // is ever added at each level.
            chartDataMap.put("results", results);
            Map<String, Object> resultMap = new HashMap<>(4);
            results.add(resultMap);
            resultMap.put("number", "");
            resultMap.put("version", "");
            List<Map<String, Object>> themes = new ArrayList<>(5);
            resultMap.put("themes", themes);
            Map<String, Object> themeMap = new HashMap<>(4);
            themes.add(themeMap);
            themeMap.put("id", CommonUtil.getUUID());
            List<Map<String, Object>> dataList = new ArrayList<>(2);
            themeMap.put("list", dataList);
            // 指标归因
            for (IndexAttributionResult indexAttributionResult : attributionGroupResult.getIndexAttributionResults()) {
                // Index attribution entries are appended before dimension entries, so they always
                // appear first in the theme list.
                dataList.add(buildIndexAttributionResult(indexAttributionResult, agentIndex));
            }
            // 维度归因
            for (DimensionAttributionResult dimensionAttributionResult : attributionGroupResult.getDimensionAttributionResults()) {
                // The group's representative AgentIndex is passed in. The dimension builder may
                // replace it with a different index when the result names a parent index.
                dataList.add(buildDimensionAttributionResult(dimensionAttributionResult, agentIndex));
            }
        }
        return chartDataList;
    }

    /**
     * Name and identity are both built from the same dimension groups. The name joins value names
     * for display, while the identity joins index id and raw values so entries with equal names
     * still differ. Only result code "0" counts as success.
     */
    private Map<String, Object> buildIndexAttributionResult(IndexAttributionResult indexAttributionResult, AgentIndex agentIndex) {
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("id", CommonUtil.getUUID());
        // name 名称+维度值
        dataMap.put("index", buildIndexName(agentIndex, indexAttributionResult.getGroupResult().getDimGroups()));
        // identity 指标ID+维度值
        dataMap.put("identity", buildIndexDimGroupIdentity(agentIndex, indexAttributionResult.getGroupResult().getDimGroups()));
        // The group label is a localized string loaded from the macc-iba-business resource bundle.
        dataMap.put("group", ResManager.loadKDString("指标归因", "AttributionResultRender_2", "macc-iba-business"));
        // 结果码为0表示归因成功，其他表示归因失败
        if ("0".equals(indexAttributionResult.getResultCode())) {
            // A successful index entry offers no alternate chart types. Its title is the localized
            // pattern filled with the index name joined directly to the attribution type name.
            dataMap.put("types", new String[0]);
            dataMap.put("title", String.format(ResManager.loadKDString("%1$s归因分析", "AttributionResultRender_1", "macc-iba-business"), agentIndex.getName() + indexAttributionResult.getAttributionType().getName()));
            dataMap.put("type", "MetricAttributionAnalysisChart");
            dataMap.put("showTips", true);
            dataMap.put("chart", buildIndexAttributionChart(indexAttributionResult));
        } else {
            // A failed index entry always carries an empty tips array. Unlike dimension failures,
            // no tip is added for any result code.
            dataMap.put("types", Collections.emptyList());
            dataMap.put("type", "ErrorMessage");
            Map<String, Object> chartMap = new HashMap<>(4);
            dataMap.put("chart", chartMap);
            chartMap.put("type", "ErrorMessage");
            chartMap.put("msg", indexAttributionResult.getResultMsg());
            // tips
            JSONArray tips = new JSONArray();
            chartMap.put("tips", tips);
        }
        return dataMap;
    }

    /**
     * With a parent index id, the display name and title use the group's own agent index, while
     * the identity uses the parent index. Without one, both use the index passed in. This lets a
     * dimension entry share the identity of the original index it was derived from.
     */
    private Map<String, Object> buildDimensionAttributionResult(DimensionAttributionResult dimAttributionResult, AgentIndex agentIndex) {
        // 展示值归因时，需要使用原始指标构建name,指标间归因时用新指标构建name
        AgentIndex parentAgentIndex = null;
        if (dimAttributionResult.getParentAgentIndexId() != null) {
            // 指标间归因，父指标是原始指标，子指标是新指标
            parentAgentIndex = getAgentIndex(dimAttributionResult.getParentAgentIndexId());
            agentIndex = getAgentIndex(dimAttributionResult.getGroupResult().getAgentIndexId());
        } else {
            parentAgentIndex = agentIndex;
        }
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("id", CommonUtil.getUUID());
        // name 名称+维度值
        dataMap.put("index", buildIndexName(agentIndex, dimAttributionResult.getGroupResult().getDimGroups()));
        // identity 指标ID+维度值
        dataMap.put("identity", buildIndexDimGroupIdentity(parentAgentIndex, dimAttributionResult.getGroupResult().getDimGroups()));
        dataMap.put("group", ResManager.loadKDString("维度归因", "AttributionResultRender_0", "macc-iba-business"));
        // 结果码为0表示归因成功，其他表示归因失败
        if ("0".equals(dimAttributionResult.getResultCode())) {
            // A successful dimension entry can be shown as a table, a bar chart or horizontal
            // progress bars.
            dataMap.put("types", Arrays.asList("Table", "Bar", "HorizontalProgress"));
            dataMap.put("title", String.format(ResManager.loadKDString("%1$s归因分析", "AttributionResultRender_1", "macc-iba-business"), agentIndex.getName() + dimAttributionResult.getAttributionType().getName()));
            dataMap.put("type", "DimensionalAttributionAnalysisChart");
            dataMap.put("showTips", true);
            dataMap.put("chart", buildDimensionAttributionChart(dimAttributionResult));
        } else {
            dataMap.put("types", Collections.emptyList());
            dataMap.put("type", "ErrorMessage");
            Map<String, Object> chartMap = new HashMap<>(4);
            dataMap.put("chart", chartMap);
            chartMap.put("type", "ErrorMessage");
            chartMap.put("msg", dimAttributionResult.getResultMsg());
            // tips
            JSONArray tips = new JSONArray();
            chartMap.put("tips", tips);
            // Codes "1" and "2" both add the two LACKCURRENT tips, and code "3" adds the two
            // UNCHANGE tips. Any other failure code leaves the tips array empty.
            if ("1".equals(dimAttributionResult.getResultCode()) || "2".equals(dimAttributionResult.getResultCode())) {
                tips.add(TipEnum.LACKCURRENT0.getTip());
                tips.add(TipEnum.LACKCURRENT1.getTip());
            } else if ("3".equals(dimAttributionResult.getResultCode())) {
                tips.add(TipEnum.UNCHANGE0.getTip());
                tips.add(TipEnum.UNCHANGE1.getTip());
            }
        }
        return dataMap;
    }

    /**
     * Joins the index name with every non-organization, non-period value name, ordered by
     * dimension number. Example: name Revenue with groups B=East and A=Cloud gives
     * "Revenue_Cloud_East". A null or empty list yields the index name alone.
     */
    private String buildIndexName(AgentIndex agentIndex, List<DimSingleValueName> dimValueNames) {
        StringBuilder indexNameBuilder = new StringBuilder(128);
        // 指标名
        indexNameBuilder.append(agentIndex.getName());
        // 拼接维度
        if (!CollectionUtils.isEmpty(dimValueNames)) {
            // 排除组织维度和时间维度，拼接其他维度的值
            String orgDimNum = agentIndex.getOrgDim().getDimension().getNumber();
            String periodDimNum = agentIndex.getPeriodDim().getDimension().getNumber();
            // 按维度编码排序
            List<DimSingleValueName> dimValueNamesCopy = new ArrayList<>(dimValueNames);
            // Sorting a copy keeps the caller's dimension group order intact, and this order is
            // shared by every entry that reads the same groups. A fixed order makes the same
            // dimensions always produce the same string.
            dimValueNamesCopy.sort(Comparator.comparing(DimSingleValue::getDimNumber));
            for (DimSingleValueName dimValueName : dimValueNamesCopy) {
                // Calling equals on the known dimension number means a group with a null dimension
                // number is simply appended instead of throwing.
                if (!orgDimNum.equals(dimValueName.getDimNumber())
                        && !periodDimNum.equals(dimValueName.getDimNumber())) {
                    indexNameBuilder.append("_").append(dimValueName.getDimValueName());
                }
            }
        }
        return indexNameBuilder.toString();
    }

    /**
     * Mirrors buildIndexName but starts from the index id and appends raw dimension values instead
     * of value names. Example: id 1001 with groups B=b2 and A=a1 gives "1001_a1_b2".
     */
    private String buildIndexDimGroupIdentity(AgentIndex agentIndex, List<DimSingleValueName> dimValueNames) {
        // 指标ID+其他维度的值
        StringBuilder indexDimValueBuilder = new StringBuilder(128);
        indexDimValueBuilder.append(agentIndex.getId());
        // 拼接维度
        if (!CollectionUtils.isEmpty(dimValueNames)) {
            // 排除组织维度和时间维度，拼接其他维度的值
            String orgDimNum = agentIndex.getOrgDim().getDimension().getNumber();
            String periodDimNum = agentIndex.getPeriodDim().getDimension().getNumber();
            // 按维度编码排序
            List<DimSingleValueName> dimValueNamesCopy = new ArrayList<>(dimValueNames);
            dimValueNamesCopy.sort(Comparator.comparing(DimSingleValue::getDimNumber));
            for (DimSingleValueName dimValueName : dimValueNamesCopy) {
                if (!orgDimNum.equals(dimValueName.getDimNumber())
                        && !periodDimNum.equals(dimValueName.getDimNumber())) {
                    indexDimValueBuilder.append("_").append(dimValueName.getDimValue());
                }
            }
        }
        return indexDimValueBuilder.toString();
    }

    /**
     * Missing or empty base and current strings become null rather than failing. A null value then
     * shows as "-" in the change rate and counts as an upward trend.
     */
    private Map<String, Object> buildIndexAttributionChart(IndexAttributionResult indexAttributionResult) {
        Map<String, Object> chartMap = new HashMap<>(4);
        chartMap.put("type", "MetricAttributionAnalysisChart");
        DimensionGroupResult dimGroup = indexAttributionResult.getGroupResult();
        // 归因类型
        AttributionTypeEnum attributionType = indexAttributionResult.getAttributionType();
        Long baseFasIndexId = null;
        // 预实归因时，基期使用预算指标ID
        if (AttributionTypeEnum.PREREALITY_ATTRIBUTION == attributionType) {
            baseFasIndexId = dimGroup.getBudgetIndexId();
        } else {
            baseFasIndexId = dimGroup.getFasIndexId();
        }
        // 基期值
        BigDecimal baseIndexValue = StringUtils.isEmpty(indexAttributionResult.getBaseIndexValue()) ? null : new BigDecimal(indexAttributionResult.getBaseIndexValue());
        // 当前值
        BigDecimal currentIndexValue = StringUtils.isEmpty(indexAttributionResult.getCurrentIndexValue()) ? null : new BigDecimal(indexAttributionResult.getCurrentIndexValue());
        // Under budget-versus-actual attribution, the base value is formatted with the unit of the
        // budget index and the current value with the unit of the actual index. Otherwise both use
        // the actual index.
        chartMap.put("baseValue", formatIndexValue(dimGroup.getAgentIndexId(), baseFasIndexId, baseIndexValue));
        chartMap.put("currentValue", formatIndexValue(dimGroup.getAgentIndexId(), dimGroup.getFasIndexId(), currentIndexValue));
        // 变化率
        String diffPercentStr = calculatePercentStr(baseIndexValue, currentIndexValue);
        // The trend is "down" only when both values exist and the current value is lower. Example:
        // base 100, current 80 gives down and "-20.00". Equal or missing values give "up".
        if (baseIndexValue != null && currentIndexValue != null && currentIndexValue.compareTo(baseIndexValue) < 0) {
            chartMap.put("trend", "down");
        } else {
            chartMap.put("trend", "up");
        }
        chartMap.put("changePercent", diffPercentStr);
        // 归因类型
        chartMap.put("compareType", attributionType.getName());
        // 方案结果
        chartMap.put("schemes", buildValueTreeSchemaResults(attributionType, indexAttributionResult.getValueTreeResults()));
        return chartMap;
    }

    /**
     * Emits one scheme per value tree result, in input order, with the schema id converted to a
     * string. Each scheme's tree is built against that result's own data list.
     */
    private List<Map<String, Object>> buildValueTreeSchemaResults(AttributionTypeEnum attributionType, List<ValueTreeAttributionResult> resultDatas) {
        List<Map<String, Object>> resultList = new ArrayList<>(resultDatas.size());
        for (ValueTreeAttributionResult resultData : resultDatas) {
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("id", String.valueOf(resultData.getSchemaId()));
            resultMap.put("name", resultData.getSchemaName());
            resultMap.put("tree", buildValueTreeNodeData(attributionType, resultData.getNode(), resultData.getDataList()));
            resultList.add(resultMap);
        }
        return resultList;
    }

    /**
     * Recursively mirrors the value tree. Each node's data comes from the first attribution record
     * whose index uuid equals the node uuid. A node with an empty uuid never matches, so its data
     * map stays empty.
     */
    private Map<String, Object> buildValueTreeNodeData(AttributionTypeEnum attributionType, ValueTreeNode node, List<ValueTreeNodeAttributionData> dataList) {
        Map<String, Object> treeMap = new HashMap<>(8);
        treeMap.put("id", node.getId());
        treeMap.put("uuid", node.getUuid());
        treeMap.put("title", node.getTitle());
        treeMap.put("formulaText", node.getFormulaText());
        // 数据
        ValueTreeNodeAttributionData attributionData = dataList.stream()
                .filter(d -> StringUtils.isNotEmpty(node.getUuid()) && node.getUuid().equals(d.getIndexUuid()))
                .findFirst()
                .orElse(null);
        // The data map is always put, even when empty. Parents rely on this to drop children that
        // matched no data.
        Map<String, Object> dataMap = new HashMap<>(4);
        treeMap.put("data", dataMap);
        if (attributionData != null) {
            // 指标值
            FasIndexValue indexValue = attributionData.getIndexValue();
            // The current value is shown with two decimals rounded half up; for example 12.345
            // becomes "12.35", and null becomes "-". The change rate compares the node's own base
            // and current values.
            if (indexValue != null) {
                // 基期值
                BigDecimal baseValue = indexValue.getBaseValue();
                // 当前值
                BigDecimal currentValue = indexValue.getCurrentValue();
                // 当前值
                dataMap.put("value", currentValue == null ? EMPTY_INDEX_VALUE : currentValue.setScale(2, RoundingMode.HALF_UP).toString());
                // 归因类型
                dataMap.put("compareType", attributionType.getName());
                // 变化率
                dataMap.put("compareValue", calculatePercentStr(baseValue, currentValue));
                // 关联关系
                dataMap.put("relation", "strong");
            }
            // 贡献值
            IndexContributionValue contributionValue = attributionData.getContributionValue();
            // Contribution values of zero or more get an explicit plus sign; for example 3.456
            // gives "+3.46" and -1.2 gives "-1.20". The contribution percent is printed as stored,
            // without scaling by 100.
            if (contributionValue != null) {
                // 贡献值
                if (contributionValue.getAbsoluteContribution().compareTo(BigDecimal.ZERO) >= 0) {
                    dataMap.put("contributionValue", String.format("+%.2f", contributionValue.getAbsoluteContribution()));
                } else {
                    dataMap.put("contributionValue", String.format("%.2f", contributionValue.getAbsoluteContribution()));
                }
                // 贡献率
                dataMap.put("percent", String.format("%.2f", contributionValue.getContributionPercent()));
            }
        }
        // Only CARD children are kept. A card whose own data map is empty is removed together with
        // its whole subtree, even if deeper cards had data. When the node has no children list, no
        // "children" key is written.
        if (node.getChildren() != null) {
            // 子节点
            treeMap.put("children", node.getChildren().stream()
                    .filter(n -> ValueTreeNodeType.CARD == n.getType())
                    .map(n -> buildValueTreeNodeData(attributionType, n, dataList))
                    .filter(map -> {
                        // This cast is unchecked but holds, because every map built above stores a
                        // HashMap under "data".
                        Map<String, Object> childDataMap = (Map<String, Object>) map.get("data");
                        return childDataMap != null && !childDataMap.isEmpty();
                    })
                    .collect(Collectors.toList()));
        }
        return treeMap;
    }

    /**
     * Unlike the index chart, base and current strings are parsed without an empty check, so both
     * must be numeric strings. The chart type here is the V2 dimensional chart, whose tips come
     * straight from the result.
     */
    private Map<String, Object> buildDimensionAttributionChart(DimensionAttributionResult dimAttributionResult) {
        Map<String, Object> chartMap = new HashMap<>(4);
        chartMap.put("type", "DimensionalAttributionAnalysisChartV2");
        DimensionGroupResult dimGroup = dimAttributionResult.getGroupResult();
        // 归因类型
        AttributionTypeEnum attributionType = dimAttributionResult.getAttributionType();
        Long baseFasIndexId = null;
        // 预实归因时，基期使用预算指标ID
        if (AttributionTypeEnum.PREREALITY_ATTRIBUTION == attributionType) {
            baseFasIndexId = dimGroup.getBudgetIndexId();
        } else {
            baseFasIndexId = dimGroup.getFasIndexId();
        }
        // 基期值
        BigDecimal baseIndexValue = new BigDecimal(dimAttributionResult.getBaseIndexValue());
        // 当前值
        BigDecimal currentIndexValue = new BigDecimal(dimAttributionResult.getCurrentIndexValue());
        // The base index id is chosen with the same budget-versus-actual rule as the index chart.
        chartMap.put("baseValue", formatIndexValue(dimGroup.getAgentIndexId(), baseFasIndexId, baseIndexValue));
        chartMap.put("currentValue", formatIndexValue(dimGroup.getAgentIndexId(), dimGroup.getFasIndexId(), currentIndexValue));
        // 变化率
        String diffPercentStr = calculatePercentStr(baseIndexValue, currentIndexValue);
        // Both values are always present here, so equal values count as "up" and only a strictly
        // lower current value gives "down".
        if (currentIndexValue.compareTo(baseIndexValue) >= 0) {
            chartMap.put("trend", "up");
        } else {
            chartMap.put("trend", "down");
        }
        chartMap.put("changePercent", diffPercentStr);
        // 归因类型
        chartMap.put("compareType", attributionType.getName());
        // top
        chartMap.put("tops", buildDimInfluence(dimAttributionResult.getDimResults()));
        // 核心成员
        chartMap.put("coreMember", buildDimCoreMember(dimAttributionResult.getDimValueAbsResults()));
        // tips
        chartMap.put("tips", dimAttributionResult.getTips());
        return chartMap;
    }

    /**
     * Influence strings are fractions that are parsed as float and scaled by 100. For example
     * "0.1234" becomes "12.34", and a dimension value difference of "1234.6" formatted with no
     * decimals becomes "1235". Each top dimension carries its own horizontal progress chart with
     * one series entry per dimension value.
     */
    private List<Map<String, Object>> buildDimInfluence(List<DimInfluence> dimInfluences) {
        List<Map<String, Object>> tops = new ArrayList<>(dimInfluences.size());
        for (DimInfluence dimResult : dimInfluences) {
            Map<String, Object> top = new HashMap<>(8);
            top.put("id", CommonUtil.getUUID());
            top.put("name", dimResult.getDimName());
            // 维度贡献百分比
            top.put("percent", String.format("%.2f", Float.parseFloat(dimResult.getDimInfluence()) * 100));
            // 图表
            Map<String, Object> chartMap = new HashMap<>(4);
            chartMap.put("type", "HorizontalProgress");
            List<Map<String, Object>> series = new ArrayList<>(dimResult.getDimValueResults().size());
            for (DimValueInfluence dimValueResult : dimResult.getDimValueResults()) {
                Map<String, Object> seriesMap = new HashMap<>(4);
                // 维度值
                seriesMap.put("name", dimValueResult.getDimValueName());
                // 成员值
                seriesMap.put("value", String.format("%.0f", new BigDecimal(dimValueResult.getDimValueIndexDiff())));
                // 贡献率
                seriesMap.put("percent", String.format("%.2f", Float.parseFloat(dimValueResult.getDimValueInfluence()) * 100));
                series.add(seriesMap);
            }
            chartMap.put("series", series);
            top.put("chart", chartMap);
            tops.add(top);
        }
        return tops;
    }

    /**
     * Builds a flat list of member rows that use the same value and percent formatting as the top
     * series entries. Each row also carries the dimension name, so members from different
     * dimensions can share one table.
     */
    private List<Map<String, Object>> buildDimCoreMember(List<DimValueInfluence> dimValueInfluences) {
        List<Map<String, Object>> members = new ArrayList<>(dimValueInfluences.size());
        for (DimValueInfluence dimValueResult : dimValueInfluences) {
            Map<String, Object> member = new HashMap<>(8);
            // 维度
            member.put("dimension", dimValueResult.getDimName());
            // 成员值
            member.put("member", dimValueResult.getDimValueName());
            // value 取字段dimValueIndexDiff值
            member.put("value", String.format("%.0f", new BigDecimal(dimValueResult.getDimValueIndexDiff())));
            // percent 取当前维度值的贡献率
            member.put("percent", String.format("%.2f", Float.parseFloat(dimValueResult.getDimValueInfluence()) * 100));
            members.add(member);
        }
        return members;
    }

    /**
     * Rounds (current - base) / base to four decimals half up, then scales it by 100 as a float.
     * Example: base 80, current 100 gives 0.25 and "+25.00"; base 3, current 4 gives 0.3333 and
     * "+33.33". A null value or a zero base returns "-".
     */
    private String calculatePercentStr(BigDecimal baseValue, BigDecimal currentValue) {
        if (baseValue != null && currentValue != null && baseValue.compareTo(BigDecimal.ZERO) != 0) {
            float percent = currentValue.subtract(baseValue).divide(baseValue, 4, RoundingMode.HALF_UP).floatValue() * 100;
            if (percent >= 0) {
                return String.format("+%.2f", percent);
            }
            return String.format("%.2f", percent);
        }
        return EMPTY_INDEX_VALUE;
    }

    /**
     * The unit depends on both the agent index and which underlying index the value belongs to.
     * Precision comes from the system setting, and an empty formatted result is shown as "-".
     */
    private String formatIndexValue(Long agentIndexId, Long fasIndexId, BigDecimal value) {
        ChartUnitEnum chartUnitEnum = getAgentIndex(agentIndexId).getChartUnit(fasIndexId);
        String formatValue = chartUnitEnum.convertFormat(value, this.indexDisplayPrecision);
        return StringUtils.isEmpty(formatValue) ? EMPTY_INDEX_VALUE : formatValue;
    }

    /**
     * Creates each AgentIndex from its id on first request and then returns the same instance.
     * Every builder in one render therefore shares one object per index id.
     */
    private AgentIndex getAgentIndex(Long agentIndexId) {
        return agentIndexMap.computeIfAbsent(agentIndexId, AgentIndex::new);
    }

}
