/*
 * Runs root-cause attribution for a list of indicator parameter groups and turns the outcomes into
 * plain maps for the caller. analysisFasIndex first validates and enriches each group in
 * checkParam, which loads dimensions and indexes. buildAgentIndexAttributionParams then expands
 * every group into one run per organization, period and dimension-value combination, with a limit
 * of 10 runs across the whole request. Each run goes through AgentIndexAttribution. The detail
 * results of all runs get their value names in a single pass, and the runs are then converted
 * group by group. The parameter groups are mutated in place along the way, so these steps must
 * keep this order.
 */
package kd.macc.iba.faf.fas.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.algorithm.attribution.DetailResult;
import kd.macc.iba.faf.enums.AttributionResultCode;
import kd.macc.iba.faf.enums.AttributionTypeEnum;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.helper.FasIndexAttributionHelper;
import kd.macc.iba.faf.fas.index.AgentIndexAttribution;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.fas.model.AgentIndexAttributionParam;
import kd.macc.iba.faf.fas.model.AgentIndexAttributionResult;
import kd.macc.iba.faf.fas.model.AttributionDimValue;
import kd.macc.iba.faf.fas.model.AttributionDimension;
import kd.macc.iba.faf.fas.model.DimensionDetailResult;
import kd.macc.iba.faf.fas.model.DimensionInfluence;
import kd.macc.iba.faf.fas.mservice.dto.AgentIndexParamGroup;
import kd.macc.iba.faf.fas.mservice.dto.AnalysisAgentIndexOutput;
import kd.macc.iba.faf.fas.mservice.dto.AnalysisAgentIndexParam;
import kd.macc.iba.faf.fas.mservice.dto.DimensionGroup;
import kd.macc.iba.faf.fas.service.dto.AgentIndexAttributionGroupResult;
import kd.macc.iba.faf.fas.service.factory.FAFIndexServiceFactory;
import kd.macc.iba.model.anasystem.Dimension;

/**
 * Stateless service: every call works only on its argument objects, so one instance can serve many
 * requests.
 */
public class AgentIndexAttributionService {

    private static final Log logger = LogFactory.getLog(AgentIndexAttributionService.class);
    /**
     * The class name is the key passed to Algo.create when the cached DataSet of a query is
     * materialized.
     */
    private static final String ALGO_KEY = AgentIndexAttributionService.class.getName();

    /**
     * 指标清单归因
     */
    public AnalysisAgentIndexOutput analysisFasIndex(AnalysisAgentIndexParam srcParam) {
        // Validation must come first: it sets the attribution enum and fills each group's indexes,
        // dimensions and analysis dimensions, which everything below reads.
        checkParam(srcParam);
        // The outer list has one entry per parameter group, in input order. This lets index i
        // address both totalGroupParams and paramGroups in the loop below.
        List<List<AgentIndexAttributionParam>> totalGroupParams = buildAgentIndexAttributionParams(srcParam);
        AnalysisAgentIndexOutput output = new AnalysisAgentIndexOutput();
        List<AgentIndexParamGroup> paramGroups = srcParam.getParamGroups();
        // 缓存汇总的细项结果，用于设置名称
        List<DimensionDetailResult> totalDetailResults = new ArrayList<>();
        // 缓存组装的归因分析结果
        List<AgentIndexAttributionGroupResult> groupResults = new ArrayList<>();

        // All runs are executed before any conversion, so that value names can be resolved once
        // for every detail result together.
        for (int i = 0; i < totalGroupParams.size(); i++) {
            List<AgentIndexAttributionParam> groupParams = totalGroupParams.get(i);
            for (AgentIndexAttributionParam param : groupParams) {
                AgentIndexAttribution attribution = new AgentIndexAttribution(param);
                AgentIndexAttributionResult attributionResult = attribution.analysisRootCause();
                // The detail results are held by reference. processDimValueName later fills their
                // names, and the conversion step then reads those names through groupResults.
                totalDetailResults.addAll(attributionResult.getDimensionDetailResults());
                AgentIndexParamGroup agentIndexParamGroup = paramGroups.get(i);
                groupResults.add(new AgentIndexAttributionGroupResult(srcParam.getParamGroups().get(i), param,
                        attributionResult, agentIndexParamGroup.getTips()));
            }
        }

        // Resolves value names for the details of every group in one call instead of once per run.
        FasIndexAttributionHelper.processDimValueName(totalDetailResults);

        for (AgentIndexAttributionGroupResult groupResult : groupResults) {
            output.addResult(convertFasIndexAttributionResult(srcParam, groupResult));
        }

        return output;
    }

    /**
     * Expands every group into concrete attribution runs. Without dimension groups this is orgs ×
     * periods. With them it is orgs × periods × the product of the listed value counts × the
     * number of queried values for an open group. The running total across groups may not exceed
     * 10. Example: 2 orgs × 2 periods = 4 for the first group; a second group with 1 org × 1
     * period and value lists of sizes 2 and 3 gives 6, so the total is 10 and is still allowed.
     */
    private List<List<AgentIndexAttributionParam>> buildAgentIndexAttributionParams(AnalysisAgentIndexParam srcParam) {
        List<List<AgentIndexAttributionParam>> totalParamList = new ArrayList<>(srcParam.getParamGroups().size());
        // 限制一下最大组数，避免计算量过大
        int totalGroupCount = 0;
        int maxGroupCount = 10;
        for (AgentIndexParamGroup paramGroup : srcParam.getParamGroups()) {
            List<AgentIndexAttributionParam> paramList = new ArrayList<>();
            // This first check runs before any dimension values are counted. An oversized org ×
            // period product therefore fails before any query is made.
            int groupCount = paramGroup.getOrgIds().size() * paramGroup.getPeriodIds().size();
            if (totalGroupCount + groupCount > maxGroupCount) {
                throw new KDBizException(ResManager.loadKDString("计算规模超过限制，请减少组织、指标、或者期间等参数。",
                        "AgentIndexAttributionService_1", "macc-faf-business"));
            }

            // When there are no dimension groups, each org/period pair becomes one run over the
            // group's analysis dimensions, with only org and period as filters.
            if (CollectionUtils.isEmpty(paramGroup.getDimGroups())) {
                // 维度分组参数为空
                for (Long orgId : paramGroup.getOrgIds()) {
                    for (Long periodId : paramGroup.getPeriodIds()) {
                        AgentIndexAttributionParam param = buildAgentIndexAttributionParam(paramGroup, orgId, periodId,
                                srcParam.getAttributionTypeEnum());
                        param.setAnalysisDims(paramGroup.getAnalysisDims());
                        paramList.add(param);
                    }
                }
                totalGroupCount += groupCount;
            } else {
                // Multiplies the sizes of the groups that list values, for example lists of 2 and
                // 3 give 6. checkDimGroups has already ensured that each listed value is non-null
                // and normalized.
                int dimValueCount = 1;
                List<DimensionGroup> notEmptyDimValues = paramGroup.getDimGroups().stream()
                        .filter(dimGroup -> !CollectionUtils.isEmpty(dimGroup.getDimValues()))
                        .collect(Collectors.toList());
                for (DimensionGroup dimGroup : notEmptyDimValues) {
                    dimValueCount *= dimGroup.getDimValues().size();
                }
                groupCount *= dimValueCount;
                // The limit is checked again before the open group's values are queried, so no
                // query runs when the listed values alone exceed it.
                if (totalGroupCount + groupCount > maxGroupCount) {
                    throw new KDBizException(ResManager.loadKDString("计算规模超过限制，请减少组织、指标、或者期间等参数。",
                            "AgentIndexAttributionService_1", "macc-faf-business"));
                }

                // checkDimGroups allows at most one group without values. findFirst therefore
                // returns that group or null.
                DimensionGroup emptyDimValueGroup = paramGroup.getDimGroups().stream()
                        .filter(dimGroup -> CollectionUtils.isEmpty(dimGroup.getDimValues())).findFirst()
                        .orElse(null);
                List<AttributionDimValue> emptyDimValues = null;
                if (emptyDimValueGroup != null) {
                    // 维度分组中存在未指定维度值的组，查询其维度值
                    AttributionDimension dimension =
                        paramGroup.getAgentIndexDimensions().get(emptyDimValueGroup.getDimNumber());
                    // Builds the filter for the value query, keyed by dimension id rather than
                    // number, from the groups that list values. The open dimension is then
                    // searched only among rows that match them.
                    Map<Long, Object[]> dimFilters = notEmptyDimValues.stream().collect(Collectors.toMap(dimGroup -> {
                        AttributionDimension tmp = paramGroup.getAgentIndexDimensions().get(dimGroup.getDimNumber());
                        return tmp.getDimId();
                    }, dimGroup -> dimGroup.getDimValues().toArray()));
                    emptyDimValues = queryFasIndexDimValues(paramGroup.getFasIndex(), paramGroup.getOrgIds(),
                            paramGroup.getPeriodIds(), dimFilters, dimension);
                    // An open group whose dimension has no data in the selected orgs and periods
                    // stops the whole request instead of producing zero runs.
                    if (CollectionUtils.isEmpty(emptyDimValues)) {
                        throw new KDBizException(ResManager.loadKDString("归因分析维度分组中维度数据不存在。",
                                "AgentIndexAttributionService_12", "macc-faf-business"));
                    }
                    // The queried values also multiply the run count. Up to 11 values can come
                    // back, so one open group can push the total over the limit here.
                    groupCount *= emptyDimValues.size();
                }

                // This is the final limit check for the group, and it covers the values just
                // queried.
                if (totalGroupCount + groupCount > maxGroupCount) {
                    throw new KDBizException(ResManager.loadKDString("计算规模超过限制，请减少组织、指标、或者期间等参数。",
                            "AgentIndexAttributionService_1", "macc-faf-business"));
                }
                totalGroupCount += groupCount;

                // Maps each dimension number to its candidate values. These already carry names
                // from the value lookup, and they feed the Cartesian product below.
                Map<String, List<AttributionDimValue>> dimValueMap = new HashMap<>(notEmptyDimValues.size() * 2);
                for (DimensionGroup dimGroup : notEmptyDimValues) {
                    String dimNumber = dimGroup.getDimNumber();
                    AttributionDimension dimension = paramGroup.getAgentIndexDimensions().get(dimNumber);
                    dimValueMap.put(dimNumber, buildAttributionDimValues(dimension, dimGroup.getDimValues()));
                }
                if (emptyDimValueGroup != null) {
                    dimValueMap.put(emptyDimValueGroup.getDimNumber(), emptyDimValues);
                }

                // Each combination holds exactly one value per grouped dimension. It is added to
                // the org and period filters of one run.
                List<Map<String, AttributionDimValue>> cartesianDimValues = buildCartesian(dimValueMap);
                for (Long orgId : paramGroup.getOrgIds()) {
                    for (Long periodId : paramGroup.getPeriodIds()) {
                        for (Map<String, AttributionDimValue> groupDimValue : cartesianDimValues) {
                            AgentIndexAttributionParam param = buildAgentIndexAttributionParam(paramGroup, orgId,
                                    periodId, srcParam.getAttributionTypeEnum());
                            param.setAnalysisDims(paramGroup.getAnalysisDims());
                            param.putAllDimFilterValue(groupDimValue);
                            paramList.add(param);
                        }
                    }
                }

            }
            totalParamList.add(paramList);
        }
        return totalParamList;
    }

    /**
     * Builds the Cartesian product breadth-first. Each dimension replaces every partial
     * combination in the queue with one copy per value. Example: A→[a1,a2] and B→[b1] go from {}
     * to {A:a1},{A:a2}, then to {A:a1,B:b1},{A:a2,B:b1}. The order follows HashMap iteration. An
     * empty value list would empty the queue, so no runs would be made.
     */
    private List<Map<String, AttributionDimValue>>
        buildCartesian(Map<String, List<AttributionDimValue>> dimValueMap) {
        List<Map<String, AttributionDimValue>> result = new ArrayList<>();
        // An empty or null map gives an empty list, not a single empty combination.
        if (CollectionUtils.isEmpty(dimValueMap)) {
            return result;
        }
        LinkedList<Map<String, AttributionDimValue>> queue = new LinkedList<>();
        queue.add(new HashMap<>());
        for (Map.Entry<String, List<AttributionDimValue>> entry : dimValueMap.entrySet()) {
            // The size is captured first because new combinations are appended to the same queue
            // during the pass.
            int size = queue.size();
            for (int i = 0; i < size; i++) {
                Map<String, AttributionDimValue> current = queue.poll();
                for (AttributionDimValue dimValue : entry.getValue()) {
                    Map<String, AttributionDimValue> newCombination = new HashMap<>(current);
                    newCombination.put(entry.getKey(), dimValue);
                    queue.add(newCombination);
                }
            }
        }
        // The queue itself is returned as the product. The result list is used only for the empty
        // case.
        return queue;
    }

    /**
     * 校验输入参数
     */
    private void checkParam(AnalysisAgentIndexParam srcParam) {
        // Requires an attribution type, positive top-N limits and at least one group. Later code
        // relies on these, for example limit() in the result conversion.
        if (srcParam == null || StringUtils.isEmpty(srcParam.getAttributionType()) || srcParam.getDimTopN() <= 0
                || srcParam.getDimValueTopN() <= 0 || srcParam.getDimValueAbsTopN() <= 0
                || CollectionUtils.isEmpty(srcParam.getParamGroups())) {
            throw new KDBizException(ResManager.loadKDString("归因分析参数错误，请检查。",
                    "AgentIndexAttributionService_0", "macc-faf-business"));
        }
        AttributionTypeEnum attributionType = AttributionTypeEnum.getEnumByCode(srcParam.getAttributionType());
        // The resolved enum is stored on the parameter so later steps do not parse the code again.
        srcParam.setAttributionTypeEnum(attributionType);
        for (AgentIndexParamGroup paramGroup : srcParam.getParamGroups()) {
            if (paramGroup.getAgentIndexId() == null || paramGroup.getAgentIndexId() == 0
                    || paramGroup.getFasIndexId() == null || paramGroup.getFasIndexId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("未指定归因分析指标。",
                        "AgentIndexAttributionService_3", "macc-faf-business"));
            }
            // Budget attribution also needs a budget index, which initAgentIndexParamGroup loads.
            if (AttributionTypeEnum.BUDGET == attributionType
                    && (paramGroup.getBudgetIndexId() == null || paramGroup.getBudgetIndexId() == 0L)) {
                throw new KDBizException(ResManager.loadKDString("未指定归因分析指标。",
                        "AgentIndexAttributionService_3", "macc-faf-business"));
            }
            if (CollectionUtils.isEmpty(paramGroup.getOrgIds())) {
                throw new KDBizException(ResManager.loadKDString("归因分析组织不能为空。",
                        "AgentIndexAttributionService_4", "macc-faf-business"));
            }
            if (CollectionUtils.isEmpty(paramGroup.getPeriodIds())) {
                throw new KDBizException(ResManager.loadKDString("归因分析期间不能为空。",
                        "AgentIndexAttributionService_5", "macc-faf-business"));
            }
            // Must run before the checks below: it loads the index dimensions, the FAF index and
            // the default analysis dimensions (all dimensions except org and period).
            initAgentIndexParamGroup(paramGroup, attributionType);

            // An explicit list replaces the default analysis dimensions. Each entry must be a
            // dimension of the agent index other than org or period.
            if (!CollectionUtils.isEmpty(paramGroup.getAnalysisDimNumbers())) {
                // 存在分析维度，转换成分析维度，校验输入编号是否有效
                Map<String, AttributionDimension> analysisDims =
                    new HashMap<>(paramGroup.getAnalysisDimNumbers().size() * 2);
                String orgDimNumber = paramGroup.getFasIndex().getDimensionOrg().getString("number");
                String periodDimNumber = paramGroup.getFasIndex().getDimensionPeriod().getString("number");
                for (String analysisDimNumber : paramGroup.getAnalysisDimNumbers()) {
                    if (orgDimNumber.equals(analysisDimNumber) || periodDimNumber.equals(analysisDimNumber)) {
                        throw new KDBizException(ResManager.loadKDString("指定分析维度不能包含“组织”或“期间”维度。",
                                "AgentIndexAttributionService_11", "macc-faf-business"));
                    }
                    if (paramGroup.getAgentIndexDimensions().containsKey(analysisDimNumber)) {
                        analysisDims.put(analysisDimNumber, paramGroup.getAgentIndexDimensions().get(analysisDimNumber));
                    } else {
                        throw new KDBizException(ResManager.loadKDString("指定分析维度不存在。",
                                "AgentIndexAttributionService_13", "macc-faf-business"));
                    }
                }
                paramGroup.setAnalysisDims(analysisDims);
            }
            // Runs after the analysis dimensions are final because it removes every grouped
            // dimension from them. A dimension cannot be both a filter and an analysis target.
            checkDimGroups(paramGroup);

            // If every dimension is used as org, period or a group filter, nothing is left to
            // attribute.
            if (paramGroup.getAnalysisDims().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有可用的分析维度。",
                        "AgentIndexAttributionService_15", "macc-faf-business"));
            }
        }
    }

    /**
     * Validates the dimension groups and normalizes their values in place. Each group must use the
     * IN comparison, name a distinct dimension of the agent index that is not org or period, and
     * not appear in the explicit analysis list. Only one group may leave its values empty.
     */
    private void checkDimGroups(AgentIndexParamGroup paramGroup) {
        if (CollectionUtils.isEmpty(paramGroup.getDimGroups())) {
            return;
        }
        String orgDimNumber = paramGroup.getFasIndex().getDimensionOrg().getString("number");
        String periodDimNumber = paramGroup.getFasIndex().getDimensionPeriod().getString("number");
        int emptyDimValueCount = 0;
        Set<String> dimNumbers = new HashSet<>(paramGroup.getDimGroups().size() * 2);
        for (DimensionGroup dimGroup : paramGroup.getDimGroups()) {
            String dimNumber = dimGroup.getDimNumber();
            if (StringUtils.isEmpty(dimNumber) || !"IN".equals(dimGroup.getCompare())) {
                throw new KDBizException(ResManager.loadKDString("归因分析维度分组参数错误。",
                        "AgentIndexAttributionService_6", "macc-faf-business"));
            }
            if (dimNumber.equals(orgDimNumber) || dimNumber.equals(periodDimNumber)) {
                throw new KDBizException(ResManager.loadKDString("归因分析维度分组参数中不能包含“组织”或“期间”维度。",
                        "AgentIndexAttributionService_10", "macc-faf-business"));
            }
            if (dimNumbers.contains(dimNumber)) {
                throw new KDBizException(ResManager.loadKDString("归因分析维度分组中维度重复。",
                        "AgentIndexAttributionService_8", "macc-faf-business"));
            }
            dimNumbers.add(dimNumber);
            AttributionDimension dimension = paramGroup.getAgentIndexDimensions().get(dimNumber);
            if (dimension == null) {
                throw new KDBizException(ResManager.loadKDString("归因分析维度分组中维度不存在。",
                        "AgentIndexAttributionService_9", "macc-faf-business"));
            }
            if (paramGroup.getAnalysisDimNumbers() != null && paramGroup.getAnalysisDimNumbers().contains(dimNumber)) {
                throw new KDBizException(ResManager.loadKDString("归因分析维度分组中的维度与指定分析维度重复。",
                        "AgentIndexAttributionService_14", "macc-faf-business"));
            }
            // Removes the grouped dimension from the analysis map. This works on the map set by
            // initAgentIndexParamGroup or by the explicit list in checkParam.
            paramGroup.getAnalysisDims().remove(dimNumber);

            List<Object> dimValues = dimGroup.getDimValues();

            // 维度值为空的组，一个指标只能存在一个
            if (CollectionUtils.isEmpty(dimValues)) {
                // A second group without values is rejected, because only one open dimension can
                // be queried.
                if (++emptyDimValueCount > 1) {
                    throw new KDBizException(ResManager.loadKDString("归因分析维度分组参数错误。",
                            "AgentIndexAttributionService_6", "macc-faf-business"));
                }
                continue;
            }

            // Values are rewritten to the dimension's Java type so that later filters and name
            // lookups compare like types. Example: "1001" on a Long dimension becomes 1001L.
            for (int i = 0; i < dimValues.size(); i++) {
                Object dimValue = dimValues.get(i);
                if (dimValue == null) {
                    throw new KDBizException(ResManager.loadKDString("归因分析维度分组参数错误。",
                            "AgentIndexAttributionService_6", "macc-faf-business"));
                }
                DataType dataType = dimension.getDataType();
                if (DataType.LongType.equals(dataType)) {
                    // Long.parseLong throws NumberFormatException on non-numeric text, which is
                    // not converted into a business message here.
                    long longDimValue = Long.parseLong(dimValue.toString());
                    if (longDimValue == 0) {
                        throw new KDBizException(ResManager.loadKDString("归因分析维度分组参数错误。",
                                "AgentIndexAttributionService_6", "macc-faf-business"));
                    }
                    dimValues.set(i, longDimValue);
                } else if (DataType.StringType.equals(dataType)) {
                    String dimValueStr = dimValue.toString();
                    if (StringUtils.isEmpty(dimValueStr)) {
                        throw new KDBizException(ResManager.loadKDString("归因分析维度分组参数错误。",
                                "AgentIndexAttributionService_6", "macc-faf-business"));
                    }
                    dimValues.set(i, dimValueStr);
                } else {
                    // Only Long and String dimensions can be used for grouping; any other data
                    // type is rejected.
                    throw new KDBizException(ResManager.loadKDString("归因分析维度分组参数错误。",
                            "AgentIndexAttributionService_6", "macc-faf-business"));
                }
            }

        }
    }

    /**
     * Prepares a group for attribution. It loads the agent index dimensions keyed by number, loads
     * the FAF index (and the budget index for budget attribution), and picks the org and period
     * dimensions by the numbers the FAF index declares. Analysis dimensions default to every
     * remaining dimension.
     */
    private void initAgentIndexParamGroup(AgentIndexParamGroup paramGroup, AttributionTypeEnum attributionType) {
        // 获取指标归因分析维度
        DynamicObjectCollection agentIndexDimCol =
            QueryServiceHelper.query("iba_agentindex", "dimentry.dimension.id,dimentry.dimension.number",
                new QFilter("id", "=", paramGroup.getAgentIndexId()).toArray());
        // One row is returned per dimension entry. No rows means the agent index id is unknown.
        if (agentIndexDimCol.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("归因分析指标不存在。",
                "AgentIndexAttributionService_7", "macc-faf-business"));
        }
        // Collectors.toMap throws IllegalStateException if two entries share a dimension number.
        Map<String, AttributionDimension> agentIndexDimMap =
            agentIndexDimCol.stream()
                .collect(Collectors.toMap(dy -> dy.getString("dimentry.dimension.number"),
                    dy -> new AttributionDimension(
                        new Dimension(BusinessDataServiceHelper.loadSingleFromCache(dy.getLong("dimentry.dimension.id"), "iba_dimension")))));
        paramGroup.setAgentIndexDimensions(agentIndexDimMap);
        logger.info("指标清单id: {}, 指标归因分析维度id: {}", paramGroup.getAgentIndexId(),
            Arrays.toString(agentIndexDimMap.keySet().toArray()));

        FAFIndex fasIndex = FAFIndexDynamicObject.create(paramGroup.getFasIndexId()).getRoot();
        paramGroup.setFasIndex(fasIndex);

        String orgDimNumber = paramGroup.getFasIndex().getDimensionOrg().getString("number");
        String periodDimNumber = paramGroup.getFasIndex().getDimensionPeriod().getString("number");
        // A null result here means the agent index does not include the FAF index's org or period
        // dimension.
        paramGroup.setOrgDimension(agentIndexDimMap.get(orgDimNumber));
        paramGroup.setPeriodDimension(agentIndexDimMap.get(periodDimNumber));

        if (AttributionTypeEnum.BUDGET == attributionType) {
            FAFIndex budgetFasIndex = FAFIndexDynamicObject.create(paramGroup.getBudgetIndexId()).getRoot();
            paramGroup.setBudgetFasIndex(budgetFasIndex);
        }

        // Copied so that removing org and period, and later the grouped dimensions, leaves
        // agentIndexDimMap unchanged.
        Map<String, AttributionDimension> analysisDims = new HashMap<>(agentIndexDimMap);
        analysisDims.remove(orgDimNumber);
        analysisDims.remove(periodDimNumber);
        paramGroup.setAnalysisDims(analysisDims);
    }

    /**
     * Creates one run parameter that shares the group's indexes and type, with org and period
     * filter values. Their display names come from each dimension's source entity, and an id that
     * cannot be loaded fails the request with that id in the message.
     */
    private AgentIndexAttributionParam buildAgentIndexAttributionParam(AgentIndexParamGroup paramGroup, Long orgId,
        Long periodId, AttributionTypeEnum attributionType) {
        AgentIndexAttributionParam param = new AgentIndexAttributionParam();

        param.setFasIndex(paramGroup.getFasIndex());
        param.setBudgetFasIndex(paramGroup.getBudgetFasIndex());
        param.setAttributionType(attributionType);

        AttributionDimension orgDim = paramGroup.getOrgDimension();
        AttributionDimValue orgValue = new AttributionDimValue(orgDim);
        orgValue.setDimValue(orgId);
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgDim.getSrcEntityNum(), "name");
        if (orgDy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("ID为%1$s的组织不存在。",
                "AgentIndexAttributionService_16", "macc-faf-business"), orgId));
        }
        orgValue.setDimValueName(orgDy.getString("name"));
        param.putDimFilterValue(orgDim.getDimNumber(), orgValue);

        AttributionDimension periodDim = paramGroup.getPeriodDimension();
        AttributionDimValue periodValue = new AttributionDimValue(periodDim);
        periodValue.setDimValue(periodId);
        DynamicObject periodDy =
            BusinessDataServiceHelper.loadSingleFromCache(periodId, periodDim.getSrcEntityNum(), "name");
        if (periodDy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("id为%1$s的期间不存在。",
                "AgentIndexAttributionService_17", "macc-faf-business"), periodId));
        }
        periodValue.setDimValueName(periodDy.getString("name"));
        param.putDimFilterValue(periodDim.getDimNumber(), periodValue);

        return param;
    }

    /**
     * Converts one run into a result map. It holds the result code, message and tips, the base and
     * current index values (only on success), and the group identity with every filter value of
     * the run. It also holds three views of the detail results: in their given order, by absolute
     * influence, and per dimension.
     */
    private Map<String, Object>
        convertFasIndexAttributionResult(AnalysisAgentIndexParam indexParam,
            AgentIndexAttributionGroupResult attributionGroupResult) {
        AgentIndexParamGroup groupParam = attributionGroupResult.getParamGroup();
        AgentIndexAttributionParam attributionParam = attributionGroupResult.getAttributionParam();
        AgentIndexAttributionResult attributionResult = attributionGroupResult.getAttributionResult();
        Map<String, Object> result = new HashMap<>();
        result.put("resultCode", attributionResult.getResultCode().getCode());
        result.put("resultMsg", attributionResult.getResultMsg());
        result.put("tips", attributionGroupResult.getTips());
        if (AttributionResultCode.SUCCESS == attributionResult.getResultCode()) {
            // toPlainString keeps the values out of scientific notation.
            result.put("baseIndexValue", attributionResult.getBaseIndexValue().toPlainString());
            result.put("currentIndexValue", attributionResult.getCurrentIndexValue().toPlainString());
        }

        // 结果分组信息封装
        Map<String, Object> groupResult = new HashMap<>();
        groupResult.put("agentIndexId", groupParam.getAgentIndexId());
        groupResult.put("fasIndexId", groupParam.getFasIndexId());
        if (groupParam.getBudgetIndexId() != null) {
            groupResult.put("budgetIndexId", groupParam.getBudgetIndexId());
        }
        List<Map<String, Object>> dimGroups = attributionParam.getDimFilterValues().values().stream().map(dimValue -> {
            Map<String, Object> dimGroup = new HashMap<>();
            dimGroup.put("dimNumber", dimValue.getDimNumber());
            dimGroup.put("dimName", dimValue.getDimName());
            dimGroup.put("dimValue", dimValue.getDimValue());
            dimGroup.put("dimValueName", dimValue.getDimValueName());
            return dimGroup;
        }).collect(Collectors.toList());
        groupResult.put("dimGroups", dimGroups);
        result.put("groupResult", groupResult);

        // 维度值结果
        List<DimensionDetailResult> detailResults = attributionResult.getDimensionDetailResults().stream()
            .limit(indexParam.getDimValueTopN())
            .collect(Collectors.toList());
        result.put("dimValueResults", buildDimValueResults(groupParam, detailResults));

        // 维度值结果（绝对值）
        detailResults = attributionResult.getDimensionDetailResults()
            .stream()
            .sorted(Comparator.comparingDouble(
                (DimensionDetailResult detailResult) -> Math.abs(detailResult.getInfluence())).reversed())
            .limit(indexParam.getDimValueAbsTopN())
            .collect(Collectors.toList());
        result.put("dimValueAbsResults", buildDimValueResults(groupParam, detailResults));

        // 维度结果
        result.put("dimResults",
            buildDimResults(indexParam.getDimTopN(), indexParam.getDimValueTopN(), groupParam, attributionResult));
        return result;
    }

    /**
     * Adds the dimension number and display name to every converted detail. The name is looked up
     * in the group's analysis dimensions.
     */
    private List<Map<String, Object>> buildDimValueResults(AgentIndexParamGroup groupParam,
        List<DimensionDetailResult> detailResults) {
        List<Map<String, Object>> dimValueResultList = new ArrayList<>(detailResults.size());
        for (DimensionDetailResult detailResult : detailResults) {
            Map<String, Object> dimValueResult = convertDimensionDetailResult(detailResult);
            dimValueResult.put("dimNumber", detailResult.getDimNumber());
            dimValueResult.put("dimName", groupParam.getAnalysisDims().get(detailResult.getDimNumber()).getDimName());
            dimValueResultList.add(dimValueResult);
        }
        return dimValueResultList;
    }

    /**
     * Keeps the first dimTopN dimension influences in their given order. For each one it returns
     * the first dimValueTopN positive details and the dimValueTopN most negative ones. Zero
     * influences are left out.
     */
    private List<Map<String, Object>> buildDimResults(int dimTopN, int dimValueTopN,
        AgentIndexParamGroup groupParam, AgentIndexAttributionResult attributionResult) {
        List<Map<String, Object>> dimResultList = new ArrayList<>();
        int dimCount = dimTopN;
        for (DimensionInfluence dimensionInfluence : attributionResult.getDimensionInfluences()) {
            // The decrement allows exactly dimTopN entries. With dimTopN = 2 the third pass sees
            // -1 and stops.
            if (--dimCount < 0) {
                break;
            }
            Map<String, Object> dimResult = new HashMap<>();
            dimResult.put("dimNumber", dimensionInfluence.getDimNumber());
            dimResult.put("dimName",
                groupParam.getAnalysisDims().get(dimensionInfluence.getDimNumber()).getDimName());
            dimResult.put("dimInfluence", BigDecimal.valueOf(dimensionInfluence.getInfluence()).toPlainString());

            List<DimensionDetailResult> dimTotalDetailResultList =
                attributionResult.getDimensionDetailResults()
                    .stream()
                    .filter(detail -> detail.getDimNumber().equals(dimensionInfluence.getDimNumber()))
                    .collect(Collectors.toList());
            List<DimensionDetailResult> returnDetailResults = new ArrayList<>(2 * dimValueTopN);

            // 取维度detail结果正数前n个 + 负数前n个。input上已校验，dimValueTopN > 0
            List<DimensionDetailResult> topNList = dimTotalDetailResultList.stream()
                .filter(detail -> detail.getInfluence() > 0)
                .limit(dimValueTopN)
                .collect(Collectors.toList());
            returnDetailResults.addAll(topNList);
            // Negatives are sorted ascending so the most negative come first when limiting, then
            // reversed so the list ends with the most negative. Example: -1, -5, -3 with N = 2
            // become -5, -3, then -3, -5.
            List<DimensionDetailResult> bottomNList = dimTotalDetailResultList.stream()
                .filter(detail -> detail.getInfluence() < 0)
                .sorted(Comparator.comparing(DetailResult::getInfluence))
                .limit(dimValueTopN)
                .sorted(Comparator.comparing(DetailResult::getInfluence).reversed())
                .collect(Collectors.toList());
            returnDetailResults.addAll(bottomNList);
            dimResult.put("dimValueResults", returnDetailResults.stream().map(this::convertDimensionDetailResult)
                .collect(Collectors.toList()));
            dimResultList.add(dimResult);
        }
        return dimResultList;
    }

    /**
     * A null detail becomes an empty map. A null value or name is left out instead of written as
     * null.
     */
    private Map<String, Object> convertDimensionDetailResult(DimensionDetailResult detailResult) {
        if (detailResult == null) {
            return new HashMap<>(0);
        }
        Map<String, Object> result = new HashMap<>();
        if (detailResult.getDimValue() != null) {
            result.put("dimValue", detailResult.getDimValue());
        }
        if (detailResult.getDimValueName() != null) {
            result.put("dimValueName", detailResult.getDimValueName());
        }
        // BigDecimal.valueOf goes through Double.toString, and toPlainString removes the exponent.
        // Example: 1.0E-5 is returned as "0.000010".
        result.put("dimValueInfluence", BigDecimal.valueOf(detailResult.getInfluence()).toPlainString());
        result.put("dimValueIndexDiff", BigDecimal.valueOf(detailResult.getDiff()).toPlainString());

        return result;
    }

    /**
     * Finds the values present for an open dimension. The index calculation runs with the given
     * orgs and periods and the other groups' value filters, while the searched dimension has no
     * filter. Its distinct values are read from the cached result.
     */
    private List<AttributionDimValue> queryFasIndexDimValues(FAFIndex fafIndex, List<Long> orgIds,
        List<Long> periodIds, Map<Long, Object[]> dimFilters, AttributionDimension dimension) {
        // Works on a copy so the caller's filter map is not changed by the entries added below.
        Map<Long, Object[]> dimFiltersCopy = new HashMap<>(dimFilters);
        // 待查询维度不设过滤值，组织、期间按输入过滤
        dimFiltersCopy.put(dimension.getDimId(), new Object[0]);
        dimFiltersCopy.put(fafIndex.getDimensionOrg().getLong("id"), orgIds.toArray());
        dimFiltersCopy.put(fafIndex.getDimensionPeriod().getLong("id"), periodIds.toArray());
        Map<String, Object> mixParams = new HashMap<>();
        mixParams.put("params", dimFiltersCopy);
        mixParams.put("comparisonType", FAFComparisonEnum.C_00.getCode());

        Map<String, Object> commit = FAFIndexServiceFactory.getCalculateService()
            .commitMix(((Long)fafIndex.getPkValue()), null, mixParams);
        String cacheId = (String)commit.get("cacheId");
        Set<Object> dimValueSet = new HashSet<>();
        // try-with-resources closes the DataSet even when the loop ends early.
        try (DataSet dataSet = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(ALGO_KEY), true)) {
            for (Row row : dataSet) {
                // The size is checked before adding, so up to 11 distinct values can be collected.
                if (dimValueSet.size() > 10) { // 限制读取的维度值数量
                    break;
                }
                dimValueSet.add(row.get(dimension.getDimNumber()));
            }
        }
        return buildAttributionDimValues(dimension, dimValueSet);
    }

    /**
     * Wraps raw values as AttributionDimValue and takes names from the dimension's source entity
     * and name property in one lookup. A value with no name found keeps its name unset, and empty
     * input returns an empty list without a lookup.
     */
    private List<AttributionDimValue> buildAttributionDimValues(AttributionDimension dimension,
        Collection<Object> dimValues) {
        if (CollectionUtils.isEmpty(dimValues)) {
            return new ArrayList<>(0);
        }
        Map<Object, Object> dimValueNameMap = FasIndexAttributionHelper.queryDimValueName(
            dimension.getSrcEntityNum(), dimension.getNameProperty(), dimValues);
        List<AttributionDimValue> attributionDimValues = new ArrayList<>(dimValues.size());
        for (Object dimValue : dimValues) {
            AttributionDimValue attributionDimValue = new AttributionDimValue(dimension);
            attributionDimValue.setDimValue(dimValue);
            // The lookup is by the value object itself, so the value's type must match the keys
            // returned by the name query.
            Object nameValue = dimValueNameMap.get(dimValue);
            if (nameValue != null) {
                attributionDimValue.setDimValueName(nameValue.toString());
            }
            attributionDimValues.add(attributionDimValue);
        }
        return attributionDimValues;
    }

}
