/*
 * Index attribution over value trees. For each attributed index it finds the enabled value tree schemes
 * (iba_valuetreeschema) that hold the index as a formula node, reads the current and base values of every
 * index of those formulas for each org/period/other-dimension group (FasIndexHelper: C-00 and, by the
 * attribution type, the same period of last year C-05 or the last period C-06), and splits the index's
 * change over the formula's cards with the metric-tree attribution engine (Logic.runAttributionAnalysis):
 * a sum or difference, product or quotient per operation, an inner formula card by its own formula.
 * Each group gives one IndexAttributionResult: code 0 with one entry per scheme, 1 when an index of the
 * formula has no value, 9 when the run fails.
 */
package kd.macc.iba.attribution.index;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.analysis.engine.attribution.Logic;
import kd.macc.iba.attribution.index.model.FasIndexValue;
import kd.macc.iba.attribution.index.model.IndexAttributionResult;
import kd.macc.iba.attribution.index.model.IndexContributionValue;
import kd.macc.iba.attribution.index.model.TopValueTreeNode;
import kd.macc.iba.attribution.index.model.ValueTreeAttributionResult;
import kd.macc.iba.attribution.index.model.ValueTreeNodeAttributionData;
import kd.macc.iba.attribution.model.AttributionIndexParam;
import kd.macc.iba.attribution.model.AttributionParam;
import kd.macc.iba.attribution.model.DimSingleValueName;
import kd.macc.iba.attribution.model.DimensionGroupResult;
import kd.macc.iba.attribution.model.OrgPeriodOtherGroup;
import kd.macc.iba.diagnosis.enums.AttributionTypeEnum;
import kd.macc.iba.enums.FasIndexComparisonEnum;
import kd.macc.iba.enums.ValueTreeNodeType;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;
import kd.macc.iba.model.agent.AIDimension;
import kd.macc.iba.model.agent.AgentIndex;
import kd.macc.iba.model.anasystem.Dimension;
import kd.macc.iba.model.index.FasIndex;
import kd.macc.iba.valuetree.expression.BinaryOperation;
import kd.macc.iba.valuetree.expression.Expression;
import kd.macc.iba.valuetree.expression.Index;
import kd.macc.iba.valuetree.expression.Operator;
import kd.macc.iba.valuetree.model.ValueTreeNode;
import kd.macc.iba.valuetree.model.ValueTreeSchema;

/**
 * 指标归因分析（价值树）
 */
public class IndexAttributionService {

    private static final Log logger = LogFactory.getLog(IndexAttributionService.class);

    private final AttributionParam attributionParam;

    public IndexAttributionService(AttributionParam attributionParam) {
        this.attributionParam = attributionParam;
    }

    /**
     * 执行指标归因分析
     */
    public List<IndexAttributionResult> analysis() {
        // Collects one result per org/period group of each attributed index; an index without a
        // usable value tree adds no result at all, so the list can be shorter than the groups
        // requested.
        List<IndexAttributionResult> results = new ArrayList<>(4);
        for (AttributionIndexParam indexParam : attributionParam.getIndexParams().values()) {
            FasIndex fasIndex = indexParam.getFasIndex();
            // Value tree nodes already on the parameter are used as given, and schemas are loaded
            // only when the list is empty; the loaded nodes are added to that same list, so a
            // later run with this parameter reuses them without loading again.
            if (indexParam.getValueTreeNodes().isEmpty()) {
                for (ValueTreeSchema schema : loadValueTreeSchemas(fasIndex.getId())) {
                    TopValueTreeNode topNode = new TopValueTreeNode(schema, fasIndex.getId());
                    // A scheme whose top node yields no formula nodes for this index is dropped,
                    // so an index can still end up with no value tree here.
                    if (!topNode.getNodes().isEmpty()) {
                        indexParam.getValueTreeNodes().add(topNode);
                    }
                }
            }
            // 没有价值树的指标不做指标归因
            if (indexParam.getValueTreeNodes().isEmpty()) {
                logger.info("指标{}没有可用的指标价值树", fasIndex.getNumber());
                continue;
            }
            for (OrgPeriodOtherGroup group : indexParam.getOrgPeriodGroups()) {
                results.add(analysisGroup(indexParam, group));
            }
        }
        return results;
    }

    /**
     * 启用的、以该指标为顶层指标或在分录中使用该指标的价值树方案
     */
    private List<ValueTreeSchema> loadValueTreeSchemas(Long fasIndexId) {
        // Enabled schemes where the index is either the top index or appears in an entry row; the
        // OR is nested inside the AND, so the enable condition holds for both branches.
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("topindex", "=", fasIndexId)
                .or(new QFilter("entryentity.fasindex", "=", fasIndexId)));
        // Only the listed fields are loaded, so ValueTreeSchema can read only id, name, topindex
        // and the index data tag from each record.
        DynamicObject[] schemaDys = BusinessDataServiceHelper.load("iba_valuetreeschema",
                "id, name, topindex, indexdatainfo_tag", filter.toArray());
        List<ValueTreeSchema> schemas = new ArrayList<>(schemaDys.length);
        for (DynamicObject schemaDy : schemaDys) {
            schemas.add(new ValueTreeSchema(schemaDy));
        }
        return schemas;
    }

    private IndexAttributionResult analysisGroup(AttributionIndexParam indexParam, OrgPeriodOtherGroup group) {
        // The result carries the type and the dimension group before any value is read, so even a
        // failed or no-data result says which group and index it belongs to.
        IndexAttributionResult result = new IndexAttributionResult();
        result.setAttributionType(attributionParam.getAttributionType());
        DimensionGroupResult groupResult = new DimensionGroupResult();
        groupResult.setAgentIndexId(indexParam.getAgentIndexId());
        groupResult.setFasIndexId(indexParam.getFasIndex().getId());
        // The order is fixed as org, period, then the other dimensions, the same order
        // buildDimFilters uses.
        groupResult.getDimGroups().add(group.getOrg());
        groupResult.getDimGroups().add(group.getPeriod());
        groupResult.getDimGroups().addAll(group.getOthers());
        result.setGroupResult(groupResult);
        try {
            // 价值树中用到的全部指标的本期值、基期值
            Set<Long> fasIndexIds = new LinkedHashSet<>();
            fasIndexIds.add(indexParam.getFasIndex().getId());
            for (TopValueTreeNode topNode : indexParam.getValueTreeNodes()) {
                fasIndexIds.addAll(topNode.getAllFasIndexIds());
            }
            Map<Long, FasIndexValue> values = queryIndexValues(indexParam, group, fasIndexIds);
            FasIndexValue indexValue = values.get(indexParam.getFasIndex().getId());
            // The group counts as missing if any index of any formula lacks a current or a base
            // value, not just the attributed index.
            boolean missing = fasIndexIds.stream().map(values::get)
                    .anyMatch(v -> v == null || v.getCurrentValue() == null || v.getBaseValue() == null);
            // The attributed index's own values are filled in before the missing check returns, so
            // a no-data result still shows them. For example, base 100 and current 120 give a
            // total change of "20".
            if (indexValue != null) {
                result.setBaseIndexValue(toText(indexValue.getBaseValue()));
                result.setCurrentIndexValue(toText(indexValue.getCurrentValue()));
                if (indexValue.getBaseValue() != null && indexValue.getCurrentValue() != null) {
                    result.setTotalChange(toText(indexValue.getCurrentValue().subtract(indexValue.getBaseValue())));
                }
            }
            if (missing) {
                result.setResultCode(IndexAttributionResult.RESULT_CODE_NO_INDEX_DATA);
                result.setResultMsg(ResManager.loadKDString("部分指标没有指标值，无法进行指标归因。", "IndexAttributionService_0", "macc-iba-business"));
                return result;
            }
            // Every formula node of every scheme gives its own ValueTreeAttributionResult, all
            // attributed against the same queried values.
            for (TopValueTreeNode topNode : indexParam.getValueTreeNodes()) {
                for (ValueTreeNode node : topNode.getNodes()) {
                    result.getValueTreeResults().add(attributeNode(topNode.getSchema(), node, values));
                }
            }
            result.setResultCode(IndexAttributionResult.RESULT_CODE_SUCCESS);
        } catch (Exception e) {
            logger.error("指标归因分析失败", e);
            result.setResultCode(IndexAttributionResult.RESULT_CODE_FAIL);
            result.setResultMsg(e.getMessage());
        }
        return result;
    }

    /**
     * 查询各指标在该维度组合下的本期值、基期值，并记入归因参数
     */
    private Map<Long, FasIndexValue> queryIndexValues(AttributionIndexParam indexParam, OrgPeriodOtherGroup group, Set<Long> fasIndexIds) {
        // The base column follows the attribution type: same-period attribution compares with C_05
        // and prior-period attribution with C_06. Current values always come from C_00.
        FasIndexComparisonEnum baseComparison;
        if (AttributionTypeEnum.SAME_ATTRIBUTION == attributionParam.getAttributionType()) {
            baseComparison = FasIndexComparisonEnum.C_05;
        } else if (AttributionTypeEnum.PRIOR_ATTRIBUTION == attributionParam.getAttributionType()) {
            baseComparison = FasIndexComparisonEnum.C_06;
        } else {
            // Thrown inside analysisGroup's try, so an unsupported type becomes a fail result for
            // each group rather than stopping analysis().
            throw new KDBizException(ResManager.loadKDString("指标归因不支持该归因方法。", "IndexAttributionService_1", "macc-iba-business"));
        }
        // One query asks for both comparison columns at once, joined as "currentCode,baseCode".
        String comparisonTypes = String.join(",", FasIndexComparisonEnum.C_00.getCode(), baseComparison.getCode());
        // The filters depend only on the agent index and the group, so they are built once and
        // shared by every index of the loop.
        Map<Long, Object[]> dimFilters = buildDimFilters(indexParam.getAgentIndexId(), group);
        Map<Long, FasIndexValue> values = new HashMap<>(fasIndexIds.size());
        for (Long fasIndexId : fasIndexIds) {
            // Each queried index is also registered in the parameter's used-index map, created
            // from its id if it is not there yet.
            FasIndex fasIndex = indexParam.getUsedFasIndexMap().computeIfAbsent(fasIndexId, FasIndex::new);
            FasIndexValue value = new FasIndexValue();
            // Each query gets its own copy of the filter map rather than the shared one.
            QueryFasIndexParam queryParam = new QueryFasIndexParam(fasIndex.getId(), comparisonTypes, new HashMap<>(dimFilters));
            try (DataSet dataSet = FasIndexHelper.queryFasIndexData(indexParam.getAgentIndexId(), queryParam)) {
                // Only the first row with a current value is taken, and its base may still be
                // null. If no row has a current value, both values stay null and analysisGroup
                // reports the group as missing data.
                for (Row row : dataSet) {
                    BigDecimal current = row.getBigDecimal(FasIndexComparisonEnum.C_00.getFieldName());
                    if (current != null) {
                        value.setCurrentValue(current);
                        value.setBaseValue(row.getBigDecimal(baseComparison.getFieldName()));
                        break;
                    }
                }
            }
            // The percentage is stored even when it is null, which happens when a value is missing
            // or the base is zero.
            value.setCurrentBasePercent(changePercent(value.getBaseValue(), value.getCurrentValue()));
            values.put(fasIndexId, value);
            // The value is also kept on the parameter, keyed by index and then group, so callers
            // can read each index's values per group after the run.
            indexParam.getFasIndexDimGroupValues().computeIfAbsent(fasIndexId, k -> new HashMap<>()).put(group, value);
        }
        return values;
    }

    /**
     * 维度组合转为查询过滤：维度ID -> 维度值
     */
    private Map<Long, Object[]> buildDimFilters(Long agentIndexId, OrgPeriodOtherGroup group) {
        Map<String, AIDimension> allDims = new AgentIndex(agentIndexId).getAllAIDims();
        List<DimSingleValueName> dimValues = new ArrayList<>(group.getOthers().size() + 2);
        dimValues.add(group.getOrg());
        dimValues.add(group.getPeriod());
        dimValues.addAll(group.getOthers());
        Map<Long, Object[]> dimFilters = new HashMap<>(dimValues.size());
        for (DimSingleValueName dimValue : dimValues) {
            AIDimension aiDimension = allDims.get(dimValue.getDimNumber());
            // A group dimension that the agent index doesn't have is left out of the filter, so
            // the query is not narrowed by it.
            if (aiDimension == null) {
                continue;
            }
            Dimension dimension = aiDimension.getDimension();
            // The filter is keyed by dimension id and holds a one-element array with the parsed
            // primary key of the group's value.
            dimFilters.put(dimension.getId(), new Object[]{dimension.parseDimPKValue(dimValue.getDimValue())});
        }
        return dimFilters;
    }

    /**
     * 一个成核公式节点的归因：公式转为指标树交给归因引擎，结果按节点uuid记入
     */
    private ValueTreeAttributionResult attributeNode(ValueTreeSchema schema, ValueTreeNode node, Map<Long, FasIndexValue> values) {
        // An insertion-ordered map, so the tree definition lists the formula node first and then
        // each operation and card in the order they are defined.
        Map<String, Map<String, Object>> treeDef = new LinkedHashMap<>();
        Map<String, Double> baseValues = new HashMap<>();
        Map<String, Double> currentValues = new HashMap<>();
        // 卡片节点uuid -> 其在指标树中的上级（公式节点或公式中的一步运算）
        Map<String, String> parentKeys = new HashMap<>();
        defineCard(node, treeDef, baseValues, currentValues, values, parentKeys);

        Map<String, Object> request = new HashMap<>(4);
        request.put("top_metric_id", node.getId());
        request.put("tree_definition", treeDef);
        request.put("leaf_values_base", baseValues);
        request.put("leaf_values_current", currentValues);
        // The formula node's own id is the top metric, and base and current leaf values go in as
        // separate maps keyed by index id.
        Map<String, Object> response = Logic.runAttributionAnalysis(request);

        Map<String, IndexContributionValue> contributions = new HashMap<>();
        // Flattens the engine's nested tree into "parent>child" keys, which addNodeData matches
        // against parentKeys.
        collectContributions((Map<String, Object>) response.get("attribution_tree"), contributions);


        ValueTreeAttributionResult result = new ValueTreeAttributionResult(schema.getId(), schema.getName(), node);
        addNodeData(node, node, values, contributions, parentKeys, result.getDataList());
        return result;
    }

    /**
     * 卡片节点：有公式的按公式定义，否则为叶子
     */
    private void defineCard(ValueTreeNode card, Map<String, Map<String, Object>> treeDef, Map<String, Double> baseValues,
                            Map<String, Double> currentValues, Map<Long, FasIndexValue> values, Map<String, String> parentKeys) {
        // An index already defined is not defined again. Its first definition stands for every
        // place it occurs, and the recursion cannot loop on a repeated index.
        if (treeDef.containsKey(card.getId())) {
            return;
        }
        Expression expression = card.parseExpression();
        if (expression == null) {
            // A card without a formula is a leaf, and its base and current values are converted to
            // double for the engine.
            Map<String, Object> leaf = new HashMap<>(4);
            leaf.put("name", card.getTitle());
            leaf.put("formula_type", "LEAF");
            treeDef.put(card.getId(), leaf);
            // The card id is the index id in text, so it is parsed to a Long to find the value
            // queried for that index.
            FasIndexValue value = values.get(Long.valueOf(card.getId()));
            baseValues.put(card.getId(), value.getBaseValue().doubleValue());
            currentValues.put(card.getId(), value.getCurrentValue().doubleValue());
            return;
        }
        if (expression instanceof Index) {
            // 公式只有一个指标：该指标等于其下级指标
            expression = new BinaryOperation(expression, Operator.ADD, null);
        }
        defineOperation(card.getId(), card.getTitle(), (BinaryOperation) expression, card, treeDef, baseValues, currentValues, values, parentKeys);
    }

    private void defineOperation(String key, String name, BinaryOperation operation, ValueTreeNode card, Map<String, Map<String, Object>> treeDef,
                                 Map<String, Double> baseValues, Map<String, Double> currentValues, Map<Long, FasIndexValue> values,
                                 Map<String, String> parentKeys) {
        Map<String, Object> definition = new HashMap<>(4);
        definition.put("name", name);
        // The definition is stored before its operands are defined, so the top-level entry comes
        // before its inner steps in the ordered map.
        treeDef.put(key, definition);
        List<String> children = new ArrayList<>(2);
        // The left operand always becomes a child, and the right one only when present, so a
        // wrapped single index has exactly one child.
        children.add(defineOperand(key, "#L", operation.getLeft(), card, treeDef, baseValues, currentValues, values, parentKeys));
        if (operation.getRight() != null) {
            children.add(defineOperand(key, "#R", operation.getRight(), card, treeDef, baseValues, currentValues, values, parentKeys));
        }
        definition.put("children", children);
        // Multiply and divide map to their own engine types, and every other operator, ADD or
        // SUBTRACT, is additive. For a - b the children are [a, b] with the sign map {b: -1}.
        switch (operation.getOperator()) {
            case MULTIPLY:
                definition.put("formula_type", "MULTIPLICATIVE");
                break;
            case DIVIDE:
                definition.put("formula_type", "DIVISION");
                break;
            default:
                definition.put("formula_type", "ADDITIVE_SUBTRACTIVE");
                if (Operator.SUBTRACT == operation.getOperator()) {
                    Map<String, Object> signs = new HashMap<>(2);
                    signs.put(children.get(1), -1);
                    definition.put("child_signs", signs);
                }
        }
    }

    private String defineOperand(String parentKey, String side, Expression operand, ValueTreeNode card, Map<String, Map<String, Object>> treeDef,
                                 Map<String, Double> baseValues, Map<String, Double> currentValues, Map<Long, FasIndexValue> values,
                                 Map<String, String> parentKeys) {
        if (operand instanceof BinaryOperation) {
            // A nested operation is keyed by its parent's key plus its side. For card 100 with
            // (a+b)*c, "100#L" holds a+b under "100", and this key also serves as its name.
            String key = parentKey + side;
            defineOperation(key, key, (BinaryOperation) operand, card, treeDef, baseValues, currentValues, values, parentKeys);
            return key;
        }
        String indexId = ((Index) operand).getId();
        // The first CARD child with this index id that hasn't been claimed yet is used. Each
        // occurrence of an index is therefore linked to its own child card and the operation it
        // sits in.
        for (ValueTreeNode child : card.getChildren()) {
            if (child.getType() == ValueTreeNodeType.CARD && indexId.equals(child.getId()) && !parentKeys.containsKey(child.getUuid())) {
                parentKeys.put(child.getUuid(), parentKey);
                defineCard(child, treeDef, baseValues, currentValues, values, parentKeys);
                break;
            }
        }
        // The index id is returned even when no child card matched. The parent then lists a child
        // for which this code adds no definition and no leaf value.
        return indexId;
    }

    /**
     * 各下级对上级的贡献：上级键>下级键 -> 贡献
     */
    private void collectContributions(Map<String, Object> treeNode, Map<String, IndexContributionValue> contributions) {
        List<Map<String, Object>> contributors = (List<Map<String, Object>>) treeNode.get("contributors");
        if (contributors == null) {
            return;
        }
        for (Map<String, Object> contributor : contributors) {
            IndexContributionValue contribution = new IndexContributionValue();
            contribution.setAbsoluteContribution(toDecimal(contributor.get("absolute_contribution")));
            contribution.setContributionPercent(toDecimal(contributor.get("percentage_contribution")));
            contribution.setSensitivityScore(toDecimal(contributor.get("sensitivity_score")));
            // Keys join the parent and contributor metric ids with ">". putIfAbsent keeps the
            // first contribution found for a pair that occurs more than once.
            contributions.putIfAbsent(treeNode.get("metric_id") + ">" + contributor.get("metric_id"), contribution);
            collectContributions(contributor, contributions);
        }
    }

    /**
     * 公式节点子树中每个卡片节点的指标值与贡献（公式节点自身无贡献）
     */
    private void addNodeData(ValueTreeNode root, ValueTreeNode node, Map<Long, FasIndexValue> values,
                             Map<String, IndexContributionValue> contributions, Map<String, String> parentKeys,
                             List<ValueTreeNodeAttributionData> dataList) {
        // Only card nodes are reported. Other node types are skipped, but their children are still
        // walked.
        if (node.getType() == ValueTreeNodeType.CARD) {
            ValueTreeNodeAttributionData data = new ValueTreeNodeAttributionData();
            data.setIndexId(node.getId());
            data.setIndexUuid(node.getUuid());
            data.setIndexValue(values.get(Long.valueOf(node.getId())));
            // The formula node itself is the top of the attribution and has no parent
            // contribution. Every other card looks up its contribution under the tree key it was
            // linked to, so it may be null if no entry exists.
            if (node != root) {
                data.setContributionValue(contributions.get(parentKeys.get(node.getUuid()) + ">" + node.getId()));
            }
            dataList.add(data);
        }
        if (node.getChildren() != null) {
            for (ValueTreeNode child : node.getChildren()) {
                addNodeData(root, child, values, contributions, parentKeys, dataList);
            }
        }
    }

    private static BigDecimal changePercent(BigDecimal base, BigDecimal current) {
        if (base == null || current == null || base.signum() == 0) {
            return null;
        }
        // The change is divided by the absolute base so the sign follows the direction of the
        // change, rounded half-up to six places. For example, base -50 and current -40 give 10/50
        // = 0.200000.
        return current.subtract(base).divide(base.abs(), 6, RoundingMode.HALF_UP);
    }

    private static BigDecimal toDecimal(Object value) {
        // The value is converted through its text form, so a double such as 0.1 becomes exactly
        // 0.1 and not its binary expansion.
        return value == null ? null : new BigDecimal(String.valueOf(value));
    }

    private static String toText(BigDecimal value) {
        // Plain text without exponent notation, so 1E+3 prints as "1000".
        return value == null ? null : value.toPlainString();
    }
}
