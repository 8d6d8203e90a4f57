/*
 * Holds a parsed attribution request and turns each index's dimension selections into concrete
 * query groups: the method, per-index parameters keyed by semantic index id, and error messages.
 * checkIndexDimensionGroup drives the work. For every dimension combination of every index it
 * calls splitDimensionGroup, which picks out the organization and period dimensions and fills
 * unselected dimensions from fact-table data via queryFasIndexDimValues. It then crosses
 * organization × period × the cartesian product of the other dimensions. Groups are stored on each
 * index parameter, problems are reported on the supplied AttributionResult, and AgentIndex
 * instances are cached per id.
 */
package kd.macc.iba.attribution.model;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.iba.diagnosis.enums.AttributionTypeEnum;
import kd.macc.iba.diagnosis.helper.AgentSendUtil;
import kd.macc.iba.diagnosis.msg.ErrorMessageMsg;
import kd.macc.iba.enums.ErrorCodeMapping;
import kd.macc.iba.enums.FasIndexComparisonEnum;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;
import kd.macc.iba.model.agent.AIDimension;
import kd.macc.iba.model.agent.AgentIndex;
import kd.macc.iba.model.anasystem.Dimension;
import kd.macc.iba.model.index.FasIndex;

/**
 * description:<br>
 * 归因分析参数
 *
 */
public class AttributionParam {

    private static final Log logger = LogFactory.getLog(AttributionParam.class);

    /** 归因分析方法 */
    private AttributionTypeEnum attributionType;

    /** 归因指标 */
    private Map<Long, AttributionIndexParam> indexParams;

    /** 错误消息列表 */
    private final List<ErrorMessageMsg> errorMsgList = new ArrayList<>(1);

    /** AI语义指标实体 */
    private final Map<Long, AgentIndex> agentIndexMap = new HashMap<>(4);

    /**
     * 检查归因分析指标多个维度成员的组合
     * @param attributionResult 归因结果
     */
    public void checkIndexDimensionGroup(AttributionResult attributionResult) {
        // The limit covers all indexes together: groupCount is cumulative and is never reset per
        // index or per combination.
        int limitGroupCount = 10;
        int groupCount = 0;
        for (AttributionIndexParam indexParam : getIndexParams().values()) {
            for (List<DimMultiValueName> dimMultiValues : indexParam.getDimMultiValueNames()) {
                List<OrgPeriodOtherGroup> groupList = splitDimensionGroup(indexParam.getAgentIndexId(), dimMultiValues, indexParam.getFasIndex());
                groupCount += groupList.size();
                // Example: a first combination giving 6 groups and a second giving 5 reach 11, so
                // the error is added and those 5 are not stored; the break leaves only the inner
                // loop, so logging and the next index still run.
                if (groupCount > limitGroupCount) {
                    attributionResult.getErrorMsgList().add(AgentSendUtil.getErrorMessage(ErrorCodeMapping.FAILED_10001));
                    break;
                }
                indexParam.getOrgPeriodGroups().addAll(groupList);
            }
            logger.info("归因分析指标: {}, 维度分组参数：{}", indexParam.getFasIndex().getNumber(),
                    SerializationUtils.toJsonString(indexParam.getOrgPeriodGroups()));
        }

        // Zero is reached only when no index had any dimension combination, because
        // splitDimensionGroup either throws or returns at least one group per organization and
        // period pair.
        if (groupCount == 0) {
            //解析归因分析参数异常。
            String errorMsg = ResManager.loadKDString("解析归因分析参数异常。", "AttributionParam_2", "macc-iba-business");
            attributionResult.getErrorMsgList().add(AgentSendUtil.getErrorMessage(errorMsg, new JSONArray()));
        }
    }

    /**
     * 分离维度分组，每个组中都有组织、期间，维度分组名称值对象[1...n]
     * @param agentIndexId 语义指标ID
     * @param dimMultiValues 维度分组名称值对象[1...n]
     * @param fasIndex 事实表指标
     * @return 维度分组 (组织[1to1]、期间[1to1]、其它维度[n])
     */
    private List<OrgPeriodOtherGroup> splitDimensionGroup(Long agentIndexId, List<DimMultiValueName> dimMultiValues, FasIndex fasIndex) {
        // The cached AgentIndex tells which dimension numbers are the organization and period
        // dimensions of this index.
        AgentIndex agentIndex = getAgentIndex(agentIndexId);
        Dimension orgDim = agentIndex.getOrgDim().getDimension();
        Dimension periodDim = agentIndex.getPeriodDim().getDimension();

        DimMultiValueName orgDimMultiValue = null, periodDimMultiValue = null;
        List<DimMultiValueName> emptyValues = new ArrayList<>(dimMultiValues.size()), notEmptyValues = new ArrayList<>(dimMultiValues.size());
        // Each entry of the combination is sorted by dimension number: organization and period
        // entries are picked out, with a later duplicate replacing an earlier one. Other
        // dimensions go to notEmptyValues when members were chosen and to emptyValues when none
        // were.
        for (DimMultiValueName dimMultiValue : dimMultiValues) {
            if (orgDim.getNumber().equals(dimMultiValue.getDimNumber())) {
                orgDimMultiValue = dimMultiValue;
            } else if (periodDim.getNumber().equals(dimMultiValue.getDimNumber())) {
                periodDimMultiValue = dimMultiValue;
            } else {
                if (!dimMultiValue.getValueNames().isEmpty()) {
                    notEmptyValues.add(dimMultiValue);
                } else {
                    emptyValues.add(dimMultiValue);
                }
            }
        }
        // Organization and period each need at least one member; otherwise the whole request fails
        // with a business exception rather than an error message.
        if (orgDimMultiValue == null || orgDimMultiValue.getValueNames().isEmpty()) {
            //未匹配到组织。
            throw new KDBizException(ResManager.loadKDString("未匹配到组织。", "AttributionParam_0", "macc-iba-business"));
        }
        if (periodDimMultiValue == null || periodDimMultiValue.getValueNames().isEmpty()) {
            //未匹配到分析期间。
            throw new KDBizException(ResManager.loadKDString("未匹配到分析期间。", "AttributionParam_1", "macc-iba-business"));
        }

        // 未选择成员的维度, 从事实表中查询维度值
        if (!emptyValues.isEmpty()) {
            // Fact-table values found for unselected dimensions join the selected ones; an
            // unselected dimension with no data found is dropped and does not split the groups.
            List<DimMultiValueName> fasIndexDimValues = queryFasIndexDimValues(agentIndex, fasIndex, emptyValues, dimMultiValues);
            notEmptyValues.addAll(fasIndexDimValues);
        }

        List<OrgPeriodOtherGroup> groups = new ArrayList<>(10);
        // Worked example: 2 organizations, 1 period and other dimensions giving 3 combinations
        // yield 2 × 1 × 3 = 6 groups.
        List<List<DimSingleValueName>> otherDimValueGroups = buildCartesian(notEmptyValues);

        List<DimValueName> orgValueNames = orgDimMultiValue.getValueNames();
        List<DimValueName> periodValueNames = periodDimMultiValue.getValueNames();
        for (DimValueName orgValueName : orgValueNames) {
            for (DimValueName periodValueName : periodValueNames) {
                // Without other-dimension combinations, each organization and period pair still
                // yields exactly one group with an empty others list.
                if (otherDimValueGroups.isEmpty()) {
                    OrgPeriodOtherGroup group = new OrgPeriodOtherGroup();
                    group.setOrg(new DimSingleValueName(orgDimMultiValue.getDimNumber(), orgValueName.getValue(), orgDimMultiValue.getDimName(), orgValueName.getValueName()));
                    group.setPeriod(new DimSingleValueName(periodDimMultiValue.getDimNumber(), periodValueName.getValue(), periodDimMultiValue.getDimName(), periodValueName.getValueName()));
                    groups.add(group);
                } else {
                    for (List<DimSingleValueName> otherDimValueGroup : otherDimValueGroups) {
                        OrgPeriodOtherGroup group = new OrgPeriodOtherGroup();
                        group.setOrg(new DimSingleValueName(orgDimMultiValue.getDimNumber(), orgValueName.getValue(), orgDimMultiValue.getDimName(), orgValueName.getValueName()));
                        group.setPeriod(new DimSingleValueName(periodDimMultiValue.getDimNumber(), periodValueName.getValue(), periodDimMultiValue.getDimName(), periodValueName.getValueName()));
                        group.getOthers().addAll(otherDimValueGroup);
                        groups.add(group);
                    }
                }
            }
        }
        return groups;
    }

    private List<DimMultiValueName> queryFasIndexDimValues(AgentIndex agentIndex, FasIndex fasIndex, List<DimMultiValueName> emptyValues, List<DimMultiValueName> dimMultiValues) {
        // One empty value set per unselected dimension; Collectors.toMap throws
        // IllegalStateException if the same dimension number appears twice.
        Map<String, Set<Object>> emptyDimMap = emptyValues.stream()
                .collect(Collectors.toMap(DimMultiValueName::getDimNumber, dimMultiValue -> new HashSet<>()));

        LinkedHashMap<String, AIDimension> allAIDims = agentIndex.getAllAIDims();
        // Filters cover every dimension of the combination, keyed by dimension id and holding the
        // chosen member values. Unselected dimensions contribute a zero-length array, and every
        // dimension number is expected to exist in allAIDims.
        Map<Long, Object[]> dimFilters = Maps.newHashMapWithExpectedSize(dimMultiValues.size());
        for (DimMultiValueName dimMultiValue : dimMultiValues) {
            String dimNumber = dimMultiValue.getDimNumber();
            Dimension dimension = allAIDims.get(dimNumber).getDimension();
            Object[] dimValues = dimMultiValue.getValueNames().stream().map(DimValueName::getValue).toArray();
            dimFilters.put(dimension.getId(), dimValues);
        }

        int maxDimValueCount = 10;
        // The query reads the chosen fact-table index with comparison code C_00, and
        // try-with-resources closes the DataSet.
        QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(fasIndex.getId(), FasIndexComparisonEnum.C_00.getCode(), dimFilters);
        try (DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndex.getId(), queryFasIndexParam)) {
            for (Row row : dataSet) {
                for (DimMultiValueName dimMultiValue : emptyValues) {
                    String dimNumber = dimMultiValue.getDimNumber();
                    Dimension dimension = allAIDims.get(dimNumber).getDimension();
                    Object dimValue = row.get(dimNumber);
                    // Values the dimension judges empty are ignored, so a dimension seen only with
                    // empty values keeps an empty set and is filtered out below.
                    if (dimension.isDimValueEmpty(dimValue)) {
                        continue;
                    }
                    Set<Object> dimValueSet = emptyDimMap.get(dimNumber);
                    // Once a dimension's set holds ten values, further values for it are
                    // ignored; the other unselected dimensions of this row are still read.
                    if (dimValueSet.size() >= maxDimValueCount) {
                        continue;
                    }
                    dimValueSet.add(dimValue);
                }
            }
        }
        // Only dimensions that collected values survive. Their member ids are resolved through
        // queryPKValueNames, with index 0 read as value and index 1 as name, and output order
        // follows the HashMap rather than the input list.
        return emptyDimMap.entrySet().stream().filter(entry -> !entry.getValue().isEmpty()).map(entry -> {
            String dimNumber = entry.getKey();
            Object[] dimValues = entry.getValue().toArray(new Object[0]);
            Dimension dimension = allAIDims.get(dimNumber).getDimension();
            List<DimValueName> dimValueNames = dimension.queryPKValueNames(dimValues).stream()
                    .map(array -> new DimValueName(array[0], (String) array[1]))
                    .collect(Collectors.toList());
            return new DimMultiValueName(dimNumber, dimension.getName(), dimValueNames);
        }).collect(Collectors.toList());
    }

    /**
     * 笛卡尔积，生成其它维度成员的所有组合
     * @param dimMultiValues 维度分组名称值对象
     * @return 笛卡尔积排列（会导致数量膨胀）
     */
    private List<List<DimSingleValueName>> buildCartesian(List<DimMultiValueName> dimMultiValues) {
        List<List<DimSingleValueName>> result = new ArrayList<>();

        if (CollectionUtils.isEmpty(dimMultiValues)) {
            return result;
        }

        // Breadth-first expansion: each pass replaces every partial combination by one copy per
        // member of the next dimension. Example: A{a1,a2} then B{b1,b2,b3} goes [[]] → [[a1],[a2]]
        // → six lists such as [a1,b1], so sizes multiply.
        LinkedList<List<DimSingleValueName>> queue = new LinkedList<>();
        queue.add(new ArrayList<>(4));
        for (DimMultiValueName dimMultiValue : dimMultiValues) {
            // The size is captured before polling, so copies appended during this pass are not
            // expanded again within the same pass.
            int size = queue.size();
            for (int i = 0; i < size; i++) {
                List<DimSingleValueName> current = queue.poll();
                for (DimSingleValueName dimSingleValue : dimMultiValue.convertToSingleValueNames()) {
                    List<DimSingleValueName> currentCopy = new ArrayList<>(current);
                    currentCopy.add(dimSingleValue);
                    queue.add(currentCopy);
                }
            }
        }
        // A dimension with no single values empties the queue; the result is then empty and
        // splitDimensionGroup falls back to organization × period only.
        return queue;
    }

    private AgentIndex getAgentIndex(Long agentIndexId) {
        // Builds at most one AgentIndex per id for this object and reuses it; the builder keeps
        // its own separate cache.
        return agentIndexMap.computeIfAbsent(agentIndexId, AgentIndex::new);
    }

    public AttributionTypeEnum getAttributionType() {
        return attributionType;
    }

    public void setAttributionType(AttributionTypeEnum attributionType) {
        this.attributionType = attributionType;
    }

    public Map<Long, AttributionIndexParam> getIndexParams() {
        // Created lazily so callers always get a map to add to even when the setter was never
        // called; a map passed to the setter is used as given.
        if (indexParams == null) {
            indexParams = new HashMap<>(4);
        }
        return indexParams;
    }

    public void setIndexParams(Map<Long, AttributionIndexParam> indexParams) {
        this.indexParams = indexParams;
    }

    public List<ErrorMessageMsg> getErrorMsgList() {
        return errorMsgList;
    }
}
