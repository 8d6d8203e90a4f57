/*
 * Builds an AttributionParam from two inputs set beforehand: the action parameters, whose JSON
 * statisticsMap names the indexes and attribution method, and the per-index JSON payload of
 * selected dimension members. build runs three steps in fixed order. parseActionParam creates one
 * AttributionIndexParam per semantic index, and parseIndexParam fills its dimension combinations
 * after filtering members by the user's permissions. processFasIndex then picks the fact-table
 * index, and a budget index when needed, from the analysis period level. Any collected error
 * empties the index parameters, so callers never receive a partial request.
 */
package kd.macc.iba.attribution.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.diagnosis.enums.AttributionTypeEnum;
import kd.macc.iba.diagnosis.helper.AgentSendUtil;
import kd.macc.iba.enums.AgentIndexAspectEnum;
import kd.macc.iba.enums.AnalysisPeriodHierarchyEnum;
import kd.macc.iba.enums.ErrorCodeMapping;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermission;
import kd.macc.iba.faf.bservice.perm.service.dto.UserDimMemPermission;
import kd.macc.iba.faf.util.PermissionUtil;
import kd.macc.iba.model.agent.AgentIndex;
import kd.macc.iba.model.anasystem.Dimension;
import kd.macc.iba.model.index.FasIndex;

/**
 * description:<br>
 * 归因分析参数构造器
 * 
 */
public class AttributionParamBuilder {
    private static final Log logger = LogFactory.getLog(AttributionParamBuilder.class);

    /**
     * Single result object filled in by every step and returned by build; a second build call runs
     * the steps again on this same instance.
     */
    private final AttributionParam attributionParam = new AttributionParam();

    /** 动作参数 */
    private Map<String, String> actionParam;

    /** 指标参数 */
    private Map<String, JSONObject> indexParamMap;

    /** AI语义指标实体 */
    private final Map<Long, AgentIndex> agentIndexMap = new HashMap<>(4);

    public AttributionParamBuilder setActionParam(Map<String, String> actionParam) {
        this.actionParam = actionParam;
        return this;
    }

    public AttributionParamBuilder setIndexParamMap(Map<String, JSONObject> indexParamMap) {
        this.indexParamMap = indexParamMap;
        return this;
    }

    public AttributionParam build() {
        // Order matters: parseIndexParam fills only indexes registered by parseActionParam, and
        // processFasIndex reads the period members set by parseIndexParam.
        this.parseActionParam();
        logger.info("归因分析AI语义指标id: {}", Arrays.toString(attributionParam.getIndexParams().keySet().toArray()));
        this.parseIndexParam();
        this.processFasIndex();
        // Problems are reported as messages rather than exceptions; clearing the map leaves the
        // caller with the errors and no index to analyse.
        if (!attributionParam.getErrorMsgList().isEmpty()) {
            attributionParam.getIndexParams().clear();
        }
        return attributionParam;
    }

    private void parseActionParam() {
        if (actionParam == null) {
            return;
        }
        // statisticsMap arrives as a JSON string; absent, null or empty input leaves the parameter
        // with no indexes and no method.
        JSONObject statisticsMap = JSONObject.parseObject(actionParam.get("statisticsMap"));
        if (statisticsMap == null || statisticsMap.isEmpty()) {
            return;
        }

        for (Object item : statisticsMap.values()) {
            JSONObject jsonItem = (JSONObject) item;
            String analysisType = jsonItem.getString("analysis_type");
            // Only entries whose analysis_type is attribution analysis count; entries of other
            // analysis types are skipped silently.
            if (!AnalysisTypeEnum.ATTRIBUTION_ANALYSIS.getValue().equals(analysisType)) {
                continue;
            }
            AttributionTypeEnum attributionType = AttributionTypeEnum.getAttributionTypeByNumber(jsonItem.getString("attribution_type"));
            // An unsupported method stops parsing at this entry: indexes already registered stay,
            // but the error makes build clear them.
            if (!attributionType.isValidAttributionType()) {
                logger.warn("不支持的归因分析方法");
                //不支持的归因分析方法
                attributionParam.getErrorMsgList().add(AgentSendUtil.getErrorMessage(ErrorCodeMapping.FAILED_10006));
                break;
            }
            // The first valid entry fixes the method; a later entry with a different method is
            // rejected the same way, so all indexes share one method.
            if (attributionParam.getAttributionType() == null) {
                attributionParam.setAttributionType(attributionType);
            } else if (attributionParam.getAttributionType() != attributionType) {
                logger.warn("不支持同时进行多种归因分析方法");
                //不支持同时进行多种归因分析方法
                attributionParam.getErrorMsgList().add(AgentSendUtil.getErrorMessage(ErrorCodeMapping.FAILED_10006));
                break;
            }

            AttributionIndexParam indexParam = new AttributionIndexParam();
            // index_id must be a numeric string, since Long.parseLong throws on null or
            // non-numeric text; a repeated id replaces the earlier parameter.
            Long agentIndexId = Long.parseLong(jsonItem.getString("index_id"));
            indexParam.setAgentIndexId(agentIndexId);

            JSONArray statisticDims = jsonItem.getJSONArray("statistics_dimension");
            if (statisticDims != null && !statisticDims.isEmpty()) {
                // Elements are cast to String, so a non-string entry in the array throws
                // ClassCastException.
                indexParam.getStatisticDims().addAll((Collection) statisticDims.stream().map(o -> (String)o).collect(Collectors.toList()));
            }
            JSONArray specifyDims = jsonItem.getJSONArray("appoint_dimension");
            if (specifyDims != null && !specifyDims.isEmpty()) {
                indexParam.getSpecifyDims().addAll((Collection) specifyDims.stream().map(o -> (String)o).collect(Collectors.toList()));
            }
            attributionParam.getIndexParams().put(agentIndexId, indexParam);
        }
    }

    private void parseIndexParam() {
        if (indexParamMap == null) {
            return;
        }
        Map<Long, AttributionIndexParam> indexParams = attributionParam.getIndexParams();
        Set<Long> agentIndexIds = indexParams.keySet();
        // All registered semantic index records are loaded in one cached query, and each index id
        // is mapped to its analysis system id, because the permission map is keyed by analysis
        // system.
        Map<Object, DynamicObject> agentIndexMap = BusinessDataServiceHelper.loadFromCache("iba_agentindex",
                new QFilter[]{new QFilter("id", "in", agentIndexIds)});
        Map<Long, Long> agentSystemIdMap = agentIndexMap.values().stream().collect(Collectors.toMap(
                x -> x.getLong("id"), x -> x.getLong("anasystem_id")));
        Map<Long, UserDimMemPermission> userDimMemPermissionMap = PermissionUtil.getUserDimMemPermissionMap(agentIndexMap);

        for (JSONObject item : indexParamMap.values()) {
            // Payload entries for indexes not registered by parseActionParam are ignored.
            Long agentIndexId = Long.parseLong(item.getJSONObject("index").getString("id"));
            AttributionIndexParam indexParam = indexParams.get(agentIndexId);
            if (indexParam == null) {
                continue;
            }
            // Looked up through the index's analysis system id; the permission map is expected to
            // hold an entry for every registered index.
            UserDimMemPermission userDimMemPermission = userDimMemPermissionMap.get(agentSystemIdMap.get(agentIndexId));
            Map<String, DimMemPermission> permissions = userDimMemPermission.getPermissions();
            // Member permissions apply only when the undefine flag is FALSE; otherwise
            // dimMemPermission stays null for every dimension.
            boolean needPermission = userDimMemPermission.getUndefine() == Boolean.FALSE;

            JSONArray dimList = item.getJSONArray("list");
            if (dimList == null || dimList.isEmpty()) {
                logger.warn("AI语义指标[{}]维度集合为空", agentIndexId);
                continue;
            }

            // Each element of list that has items becomes one dimension combination in
            // getDimMultiValueNames; splitDimensionGroup later expands each combination
            // separately.
            for (int i = 0; i < dimList.size(); i++) {
                JSONArray dimItems = dimList.getJSONObject(i).getJSONArray("items");
                if (dimItems == null || dimItems.isEmpty()) {
                    continue;
                }
                Set<String> dimNumbers = Sets.newHashSetWithExpectedSize(dimItems.size());
                List<DimMultiValueName> dimMultiValues = new ArrayList<>(dimItems.size());
                for (int j = 0; j < dimItems.size(); j++) {
                    JSONObject dimItem = dimItems.getJSONObject(j);
                    String dimNum = dimItem.getString("dimension_number");
                    dimNumbers.add(dimNum);
                    String dimName = dimItem.getString("name");
                    DimMemPermission dimMemPermission = null;
                    if (needPermission) {
                        dimMemPermission = permissions.get(dimNum);
                    }

                    JSONArray valueArray = dimItem.getJSONArray("value");
                    List<DimValueName> dimValueNames = new ArrayList<>(4);
                    if (valueArray != null) {
                        for (int k = 0; k < valueArray.size(); k++) {
                            JSONObject valueItem = valueArray.getJSONObject(k);
                            String dimValue = valueItem.getString("id");
                            String dimValueName = valueItem.getString("name");
                            // Members the user may not see are dropped silently. A dimension whose
                            // members are all dropped keeps an empty list: it is later treated as
                            // unselected, or fails the organization or period check.
                            boolean hasPermission = PermissionUtil.validatePermission(dimMemPermission, dimValue);
                            if (hasPermission) {
                                dimValueNames.add(new DimValueName(dimValue, dimValueName));
                            }
                        }
                    }
                    dimMultiValues.add(new DimMultiValueName(dimNum, dimName, dimValueNames));
                }
                // 用户没选择的统计维度, 补充一个空维度
                for (String dimNumber : indexParam.getStatisticDims()) {
                    if (!dimNumbers.contains(dimNumber)) {
                        dimMultiValues.add(new DimMultiValueName(dimNumber, "", null));
                    }
                    dimNumbers.add(dimNumber);
                }
                indexParam.getDimMultiValueNames().add(dimMultiValues);
            }
        }
    }

    private void processFasIndex() {
        // Runs per index; a multi-aspect index needs all its period members at one hierarchy level
        // to choose its fact-table index.
        for (AttributionIndexParam indexParam : attributionParam.getIndexParams().values()) {
            AgentIndex agentIndex = getAgentIndex(indexParam.getAgentIndexId());
            if (!agentIndex.isMulAspect()) {
                // A single-aspect index has one fact-table index, so period members are not
                // examined.
                indexParam.setFasIndex(agentIndex.getSingleAspectFasIndex());
                continue;
            }

            Dimension periodDim = agentIndex.getPeriodDim().getDimension();
            List<List<DimMultiValueName>> dimMultiValues = indexParam.getDimMultiValueNames();
            Set<Object> periodIds = new HashSet<>(dimMultiValues.size());
            for (List<DimMultiValueName> dimMultiValueList : dimMultiValues) {
                // Collects period primary keys from every combination of this index, with
                // parseDimPKValues converting the raw member values.
                periodIds.addAll(dimMultiValueList.stream().filter(
                        dimMultiValue -> periodDim.getNumber().equals(dimMultiValue.getDimNumber())
                ).flatMap(dimMultiValue -> Arrays.stream(
                        periodDim.parseDimPKValues(dimMultiValue.getValueNames().stream().map(DimValueName::getValue).toArray())
                )).collect(Collectors.toList()));
            }
            logger.info("periodIds: {}", Arrays.toString(periodIds.toArray()));

            QFilter idQFilter = new QFilter("id", "in", periodIds);
            Map<Object, DynamicObject> periodDyMap = BusinessDataServiceHelper.loadFromCache("iba_analysisperiod",
                    "hierarchical", idQFilter.toArray());
            // Every id must load. With periodIds {1, 2} and only 1 found, the sizes 2 and 1 differ
            // and the request fails.
            if (periodIds.isEmpty() || periodDyMap.size() != periodIds.size()) {
                // 分析期间不存在。
                throw new KDBizException(ResManager.loadKDString("分析期间不存在。", "AttributionParamBuilder_2", "macc-iba-business"));
            }
            Set<String> hierarchicalSet = new HashSet<>(periodDyMap.size());
            for (DynamicObject periodDy : periodDyMap.values()) {
                String hierarchical = periodDy.getString("hierarchical");
                hierarchicalSet.add(hierarchical);
                // Two periods at different hierarchy levels give two codes and fail here, so after
                // the loop the set holds a single code.
                if (hierarchicalSet.size() > 1) {
                    // 分析期间层级不一致。
                    throw new KDBizException(ResManager.loadKDString("分析期间层级不一致。", "AttributionParamBuilder_3", "macc-iba-business"));
                }
            }

            String hierarchical = hierarchicalSet.iterator().next();
            AnalysisPeriodHierarchyEnum hierarchyEnum = AnalysisPeriodHierarchyEnum.getByCode(hierarchical);
            if (hierarchyEnum == null) {
                throw new KDBizException("unknown hierarchical code " + hierarchical);
            }
            // The period level maps to an index aspect, which selects the matching fact-table
            // index of the semantic index.
            AgentIndexAspectEnum agentIndexAspectEnum = hierarchyEnum.getAgentIndexAspectEnum();
            FasIndex fasIndex = agentIndex.getFasIndex(agentIndexAspectEnum);
            if (fasIndex == null) {
                attributionParam.getErrorMsgList().add(AgentSendUtil.getErrorMessage(ErrorCodeMapping.FAILED_10007));
                // break stops processing the remaining indexes; the error then makes build clear
                // all of them.
                break;
            }
            indexParam.setFasIndex(fasIndex);

            // Only PREREALITY_ATTRIBUTION also needs a budget fact-table index at the same aspect;
            // other methods finish here.
            if (AttributionTypeEnum.PREREALITY_ATTRIBUTION != attributionParam.getAttributionType()) {
                continue;
            }
            FasIndex budgetFasIndex = agentIndex.getBudgetFasIndex(agentIndexAspectEnum);
            if (budgetFasIndex == null) {
                attributionParam.getErrorMsgList().add(AgentSendUtil.getErrorMessage(ErrorCodeMapping.FAILED_10008));
                break;
            }
            indexParam.setBudgetFasIndex(budgetFasIndex);
        }
    }

    private AgentIndex getAgentIndex(Long agentIndexId) {
        // Kept apart from AttributionParam's cache, so the same id is constructed once in each.
        return agentIndexMap.computeIfAbsent(agentIndexId, AgentIndex::new);
    }

}
