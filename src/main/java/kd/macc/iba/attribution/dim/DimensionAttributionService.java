/*
 * Runs dimension attribution for a set of agent indexes by building one request and calling
 * AgentIndexAttributionService. analysis rejects an empty index map. buildParamGroups then makes
 * one parameter group for each org/period/other group of each index, leaving out dimension values
 * the user may not see and noting summary-only dimensions in a tips text. invokeAnalysis converts
 * the request map to AnalysisAgentIndexParam through JSON, calls the service, and passes the
 * serialized output to parseServiceResult, which turns it into DimensionAttributionResult objects.
 * AgentIndex objects are cached per id for the life of the instance.
 */
package kd.macc.iba.attribution.dim;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.attribution.dim.model.DimInfluence;
import kd.macc.iba.attribution.dim.model.DimValueInfluence;
import kd.macc.iba.attribution.dim.model.DimensionAttributionResult;
import kd.macc.iba.attribution.model.AttributionIndexParam;
import kd.macc.iba.attribution.model.AttributionParam;
import kd.macc.iba.attribution.model.DimSingleValue;
import kd.macc.iba.attribution.model.DimSingleValueName;
import kd.macc.iba.attribution.model.DimensionGroupResult;
import kd.macc.iba.attribution.model.OrgPeriodOtherGroup;
import kd.macc.iba.diagnosis.enums.AttributionTypeEnum;
import kd.macc.iba.faf.bservice.perm.DataPermTypeEnum;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermission;
import kd.macc.iba.faf.bservice.perm.service.dto.UserDimMemPermission;
import kd.macc.iba.faf.fas.mservice.dto.AnalysisAgentIndexOutput;
import kd.macc.iba.faf.fas.mservice.dto.AnalysisAgentIndexParam;
import kd.macc.iba.faf.fas.service.AgentIndexAttributionService;
import kd.macc.iba.faf.util.PermissionUtil;
import kd.macc.iba.model.agent.AIDimension;
import kd.macc.iba.model.agent.AgentIndex;
import kd.macc.iba.model.anasystem.Dimension;

/**
 * 维度归因分析算法服务
 */
public class DimensionAttributionService {
    private static final Log logger = LogFactory.getLog(DimensionAttributionService.class);

    /**
     * Supplies the index parameters and the attribution type; the type is read both when building
     * the request and when tagging every parsed result.
     */
    private final AttributionParam attributionParam;

    /**
     * Lazily filled by getAgentIndex, so each agent index id is built once per service instance.
     * The local map with the same name in buildParamGroups is a separate map of loaded records.
     */
    private final Map<Long, AgentIndex> agentIndexMap = new HashMap<>(4);

    public DimensionAttributionService(AttributionParam attributionParam) {
        this.attributionParam = attributionParam;
    }

    /**
     * 执行维度归因分析
     */
    public List<DimensionAttributionResult> analysis() {
        // 1、参数校验
        if (CollectionUtils.isEmpty(attributionParam.getIndexParams())) {
            // Thrown for a null or empty index map, before any records are loaded or the service
            // is called.
            throw new KDBizException("attribution indexes is empty");
        }
        // 2、参数整理
        Map<String, Object> param = buildDimensionAttributionParam();
        // 3、调用算法接口并解析结果
        return invokeAnalysis(param);
    }


    /**
     * 调用维度归因分析算法服务
     */
    private List<DimensionAttributionResult> invokeAnalysis(Map<String, Object> param) {
        String result = null;
        try {
            // Serializing the map and parsing it back into AnalysisAgentIndexParam converts the
            // untyped request, so the map keys must match that class's property names.
            String input = SerializationUtils.toJsonString(param);
            AnalysisAgentIndexParam inputParam = JSONObject.parseObject(input, AnalysisAgentIndexParam.class);
            AgentIndexAttributionService attributionService = new AgentIndexAttributionService();
            AnalysisAgentIndexOutput output = attributionService.analysisFasIndex(inputParam);
            // The typed output is turned back into JSON so parseServiceResult can read errCode,
            // errMsg and results by name.
            result = SerializationUtils.toJsonString(output);
            return parseServiceResult(result);
        } catch (KDBizException e) {
            // Business exceptions, including the one parseServiceResult throws with the service's
            // errMsg, are rethrown unchanged rather than replaced by the generic message below.
            throw e;
        } catch (Exception e) {
            logger.error("调用维度归因分析接口异常", e);
            // Any other failure, in conversion, the service call or parsing, is logged with its
            // cause and replaced by a localized generic business exception.
            throw new KDBizException(ResManager.loadKDString("调用维度归因分析接口异常。",
                    "DimensionAttributionService_0", "macc-iba-business"));
        }
    }

    /**
     * 维度归因分析参数转换
     */
    private Map<String, Object> buildDimensionAttributionParam() {
        Map<String, Object> input = new HashMap<>(8);
        // getAttributionType must be non-null here; its code identifies the attribution type to
        // the service.
        input.put("attributionType", attributionParam.getAttributionType().getCode());
        // The three limits are fixed values (99, 3 and 100) and are not taken from
        // attributionParam.
        input.put("dimTopN", 99);
        input.put("dimValueTopN", 3);
        input.put("dimValueAbsTopN", 100);
        input.put("paramGroups", buildParamGroups());
        return input;
    }

    private List<Map<String, Object>> buildParamGroups() {
        // Sized by the number of index params, but each param adds one group per org/period group,
        // so the list can grow beyond this.
        List<Map<String, Object>> paramGroups = new ArrayList<>(attributionParam.getIndexParams().size());
        // 批量获取风险指标
        Set<Long> agentIndexIds = attributionParam.getIndexParams().values().stream()
                .map(AttributionIndexParam::getAgentIndexId)
                .collect(Collectors.toSet());
        Map<Object, DynamicObject> agentIndexMap = BusinessDataServiceHelper.loadFromCache("iba_agentindex",
                new QFilter[]{new QFilter("id", "in", agentIndexIds)});

        // 风险指标所属分析体系
        Map<Long, Long> agentSystemIdMap = agentIndexMap.values().stream().collect(Collectors.toMap(x
                -> x.getLong("id"), x -> x.getLong("anasystem_id")));

        // 数据权限
        Map<Long, UserDimMemPermission> userDimMemPermissionMap = PermissionUtil.getUserDimMemPermissionMap(agentIndexMap);

        for (AttributionIndexParam indexParam : attributionParam.getIndexParams().values()) {
            AgentIndex agentIndex = getAgentIndex(indexParam.getAgentIndexId());

            Dimension orgDim = agentIndex.getOrgDim().getDimension();
            Dimension periodDim = agentIndex.getPeriodDim().getDimension();

            // Two-step lookup, agent index id to analysis system id to the user's permission set,
            // so indexes in the same analysis system share one permission check source.
            UserDimMemPermission userDimMemPermission = userDimMemPermissionMap.get(agentSystemIdMap.get(indexParam.getAgentIndexId()));
            Map<String, DimMemPermission> permissions = userDimMemPermission.getPermissions();
            // Reference comparison with Boolean.FALSE: only an undefine value of false turns on
            // filtering; true or null sends every org, period and other value without checks.
            boolean needPermission = userDimMemPermission.getUndefine() == Boolean.FALSE;

            List<OrgPeriodOtherGroup> orgPeriodOtherGroups = indexParam.getOrgPeriodGroups();
            // Each OrgPeriodOtherGroup gives one request group; for example, two index params with
            // 3 and 1 groups produce 4 paramGroups.
            for (OrgPeriodOtherGroup orgPeriodOtherGroup : orgPeriodOtherGroups) {
                // 组织、期间维度转换
                Object orgId = orgDim.parseDimPKValue(orgPeriodOtherGroup.getOrg().getDimValue());
                Object periodId = periodDim.parseDimPKValue(orgPeriodOtherGroup.getPeriod().getDimValue());

                Map<String, Object> paramGroup = new HashMap<>(4);
                paramGroup.put("agentIndexId", agentIndex.getId());
                paramGroup.put("fasIndexId", indexParam.getFasIndex().getId());
                // Only pre-versus-reality attribution sends a budget index, so getBudgetFasIndex
                // must be non-null for that type.
                if (AttributionTypeEnum.PREREALITY_ATTRIBUTION == attributionParam.getAttributionType()) {
                    // 预算指标
                    paramGroup.put("budgetIndexId", indexParam.getBudgetFasIndex().getId());
                }


                // Despite its name, this list holds dimension display names plus a localized
                // suffix, used only for the log line and the tips text.
                List<String> summaryDimNumbers = new ArrayList<>(10);
                // 需要额外分析的维度
                paramGroup.put("analysisDimNumbers", parseSpecifyDims(indexParam, agentIndex));

                // With filtering on, an org or period value without permission is left out of the
                // group. If its permission type is SUMMARY, the dimension is also named in the
                // tips.
                if (needPermission) {
                    // 1、加入组织维度参数
                    DimMemPermission dimMemPermission = permissions.get(orgDim.getNumber());
                    boolean hasPermission = PermissionUtil.validatePermission(dimMemPermission, orgId.toString());
                    if (hasPermission) {
                        paramGroup.put("orgIds", new Object[]{orgId});
                    } else if (DataPermTypeEnum.SUMMARY.getCode().equals(dimMemPermission.getDpt())) {
                        summaryDimNumbers.add(orgDim.getName() + ResManager.loadKDString("维度", "DimensionAttributionService_2", "macc-iba-business"));
                    }

                    // 2、加入期间维度参数
                    dimMemPermission = permissions.get(periodDim.getNumber());
                    hasPermission = PermissionUtil.validatePermission(dimMemPermission, periodId.toString());
                    if (hasPermission) {
                        paramGroup.put("periodIds", new Object[]{periodId});
                    } else if (DataPermTypeEnum.SUMMARY.getCode().equals(dimMemPermission.getDpt())) {
                        summaryDimNumbers.add(periodDim.getName() + ResManager.loadKDString("维度", "DimensionAttributionService_2", "macc-iba-business"));
                    }
                } else {
                    // Without filtering, org and period are always sent, each as a one-element
                    // array.
                    paramGroup.put("orgIds", new Object[]{orgId});
                    paramGroup.put("periodIds", new Object[]{periodId});
                }

                // 3、加入其他维度参数
                List<Map<String, Object>> dimGroups = new ArrayList<>(orgPeriodOtherGroup.getOthers().size());
                LinkedHashMap<String, AIDimension> otherAIDims = agentIndex.getOtherAIDims();
                for (DimSingleValue dimSingleValue : orgPeriodOtherGroup.getOthers()) {
                    // Other dimensions are matched by number against the agent index's own
                    // dimensions; an unknown number is logged and skipped, and the group continues
                    // without it.
                    AIDimension aiDimension = otherAIDims.get(dimSingleValue.getDimNumber());
                    if (aiDimension == null) {
                        logger.warn("维度归因分析，维度编号{}不存在", dimSingleValue.getDimNumber());
                        continue;
                    }

                    Map<String, Object> dimGroup = new HashMap<>(2);
                    dimGroup.put("dimNumber", aiDimension.getDimension().getNumber());
                    dimGroup.put("compare", "IN");
                    // Each other dimension filters on a single value, expressed as an IN list of
                    // one element.
                    dimGroup.put("dimValues", new Object[]{dimSingleValue.getDimValue()});

                    DimMemPermission dimMemPermission = permissions.get(aiDimension.getDimension().getNumber());
                    // A null dimension value is checked as an empty string. The check runs even
                    // when filtering is off, but its result is then ignored.
                    boolean hasPermission = PermissionUtil.validatePermission(dimMemPermission, dimSingleValue.getDimValue() == null ? "" : dimSingleValue.getDimValue().toString());

                    if (needPermission) {
                        if (hasPermission) {
                            dimGroups.add(dimGroup);
                        } else if (DataPermTypeEnum.SUMMARY.getCode().equals(dimMemPermission.getDpt())) {
                            summaryDimNumbers.add(aiDimension.getDimension().getName() + ResManager.loadKDString("维度", "DimensionAttributionService_2", "macc-iba-business"));
                        }
                    } else {
                        dimGroups.add(dimGroup);
                    }
                }
                paramGroup.put("dimGroups", dimGroups);
                // Tips are added only when at least one dimension is summary-only; for example,
                // org and period both summary-only list both names, joined by the enumeration
                // comma in the tips and by a plain comma in the log.
                if (!summaryDimNumbers.isEmpty()) {
                    logger.warn("维度归因分析，维度{}没有权限", String.join(",", summaryDimNumbers));
                    paramGroup.put("tips", String.format(ResManager.loadKDString("%s仅有“不区分”维度成员权限，不参与维度归因分析。", "DimensionAttributionService_1", "macc-iba-business"), String.join("、", summaryDimNumbers)));
                }
                // The group is added even when org or period was dropped for lack of permission.
                paramGroups.add(paramGroup);
            }
        }
        return paramGroups;
    }

    private List<String> parseSpecifyDims(AttributionIndexParam indexParam, AgentIndex agentIndex) {
        // Copied so the removals below do not change the caller's specify-dimension list.
        List<String> specifyDims = new ArrayList<>(indexParam.getSpecifyDims());
        Dimension orgDim = agentIndex.getOrgDim().getDimension();
        Dimension periodDim = agentIndex.getPeriodDim().getDimension();
        // 1、去除组织维度
        specifyDims.remove(orgDim.getNumber());
        // 2、去除期间维度
        specifyDims.remove(periodDim.getNumber());
        // 3、去除统计维度
        specifyDims.removeAll(indexParam.getStatisticDims());
        // Example: specify [org, product, period, customer] with statistic [customer] gives
        // [product].
        return specifyDims;
    }

    private List<DimensionAttributionResult> parseServiceResult(String result) {
        JSONObject serviceResult = JSON.parseObject(result);
        String errCode = serviceResult.getString("errCode");
        // Only errCode "0" counts as success; any other code, including a missing one, throws a
        // business exception carrying the service's errMsg.
        if ("0".equals(errCode)) {
            // On success the results array must be present; each element becomes one
            // DimensionAttributionResult in the same order.
            JSONArray resultArray = serviceResult.getJSONArray("results");
            List<DimensionAttributionResult> results = new ArrayList<>(resultArray.size());
            for (int i = 0; i < resultArray.size(); i++) {
                JSONObject resultItem = resultArray.getJSONObject(i);
                DimensionAttributionResult attributionResult = new DimensionAttributionResult();
                attributionResult.setAttributionType(attributionParam.getAttributionType()); // 保存归因类型
                attributionResult.setResultCode(resultItem.getString("resultCode"));
                attributionResult.setResultMsg(resultItem.getString("resultMsg"));
                attributionResult.setBaseIndexValue(resultItem.getString("baseIndexValue"));
                attributionResult.setCurrentIndexValue(resultItem.getString("currentIndexValue"));
                // groupResult
                JSONObject groupResultJson = resultItem.getJSONObject("groupResult");
                // Null when the item has no groupResult.
                attributionResult.setGroupResult(parseDimensionGroupResult(groupResultJson));
                // dimValueResults
                JSONArray dimValueResultArray = resultItem.getJSONArray("dimValueResults");
                // Values are appended to the lists the result object returns, so these getters
                // must return mutable, non-null lists.
                attributionResult.getDimValueResults().addAll(parseDimensionValueResults(dimValueResultArray));
                // dimValueAbsResults
                JSONArray dimValueAbsResultArray = resultItem.getJSONArray("dimValueAbsResults");
                attributionResult.getDimValueAbsResults().addAll(parseDimensionValueResults(dimValueAbsResultArray));
                // dimResults
                JSONArray dimResultArray = resultItem.getJSONArray("dimResults");
                attributionResult.getDimResults().addAll(parseDimensionResults(dimResultArray));
                // tips
                attributionResult.setTips(resultItem.getString("tips"));
                results.add(attributionResult);
            }
            return results;
        } else {
            throw new KDBizException(serviceResult.getString("errMsg"));
        }
    }

    private DimensionGroupResult parseDimensionGroupResult(JSONObject groupResultJson) {
        // A missing groupResult gives null instead of an empty object.
        if (groupResultJson == null) {
            return null;
        }
        DimensionGroupResult groupResult = new DimensionGroupResult();
        groupResult.setAgentIndexId(groupResultJson.getLong("agentIndexId"));
        groupResult.setFasIndexId(groupResultJson.getLong("fasIndexId"));
        groupResult.setBudgetIndexId(groupResultJson.getLong("budgetIndexId"));
        JSONArray dimGroupArray = groupResultJson.getJSONArray("dimGroups");
        if (dimGroupArray != null) {
            for (int i = 0; i < dimGroupArray.size(); i++) {
                JSONObject dimGroupJson = dimGroupArray.getJSONObject(i);
                DimSingleValueName dimSingleValueName = new DimSingleValueName();
                dimSingleValueName.setDimNumber(dimGroupJson.getString("dimNumber"));
                dimSingleValueName.setDimName(dimGroupJson.getString("dimName"));
                // dimValue is kept as the raw JSON value, not forced to a string, so numeric keys
                // keep their type.
                dimSingleValueName.setDimValue(dimGroupJson.get("dimValue"));
                dimSingleValueName.setDimValueName(dimGroupJson.getString("dimValueName"));
                groupResult.getDimGroups().add(dimSingleValueName);
            }
        }
        return groupResult;
    }

    private List<DimValueInfluence> parseDimensionValueResults(JSONArray dimValueResultArray) {
        // Null or empty input gives a new empty list, so callers can always addAll the result.
        if (CollectionUtils.isEmpty(dimValueResultArray)) {
            return new ArrayList<>(0);
        }
        List<DimValueInfluence> dimValueResults = new ArrayList<>(dimValueResultArray.size());
        for (int i = 0; i < dimValueResultArray.size(); i++) {
            JSONObject dimValueResultJson = dimValueResultArray.getJSONObject(i);
            DimValueInfluence dimValueInfluence = new DimValueInfluence();
            dimValueInfluence.setDimNumber(dimValueResultJson.getString("dimNumber"));
            dimValueInfluence.setDimName(dimValueResultJson.getString("dimName"));
            dimValueInfluence.setDimValue(dimValueResultJson.get("dimValue"));
            dimValueInfluence.setDimValueName(dimValueResultJson.getString("dimValueName"));
            dimValueInfluence.setDimValueInfluence(dimValueResultJson.getString("dimValueInfluence"));
            dimValueInfluence.setDimValueIndexDiff(dimValueResultJson.getString("dimValueIndexDiff"));
            dimValueResults.add(dimValueInfluence);
        }
        return dimValueResults;
    }

    private List<DimInfluence> parseDimensionResults(JSONArray dimResultArray) {
        // Null or empty input gives a new empty list, like parseDimensionValueResults.
        if (CollectionUtils.isEmpty(dimResultArray)) {
            return new ArrayList<>(0);
        }
        List<DimInfluence> dimResults = new ArrayList<>(dimResultArray.size());
        for (int i = 0; i < dimResultArray.size(); i++) {
            JSONObject dimResultJson = dimResultArray.getJSONObject(i);
            DimInfluence dimInfluence = new DimInfluence();
            dimInfluence.setDimNumber(dimResultJson.getString("dimNumber"));
            dimInfluence.setDimName(dimResultJson.getString("dimName"));
            dimInfluence.setDimInfluence(dimResultJson.getString("dimInfluence"));
            JSONArray dimValueResultArray = dimResultJson.getJSONArray("dimValueResults");
            if (dimValueResultArray != null) {
                for (int j = 0; j < dimValueResultArray.size(); j++) {
                    JSONObject dimValueResultJson = dimValueResultArray.getJSONObject(j);
                    DimValueInfluence dimValueInfluence = new DimValueInfluence();
                    // Nested value entries take their dimension number and name from the parent
                    // dimension, not from their own JSON.
                    dimValueInfluence.setDimNumber(dimInfluence.getDimNumber());
                    dimValueInfluence.setDimName(dimInfluence.getDimName());
                    dimValueInfluence.setDimValue(dimValueResultJson.get("dimValue"));
                    dimValueInfluence.setDimValueName(dimValueResultJson.getString("dimValueName"));
                    dimValueInfluence.setDimValueInfluence(dimValueResultJson.getString("dimValueInfluence"));
                    dimValueInfluence.setDimValueIndexDiff(dimValueResultJson.getString("dimValueIndexDiff"));
                    dimInfluence.getDimValueResults().add(dimValueInfluence);
                }
            }
            dimResults.add(dimInfluence);
        }
        return dimResults;
    }

    private AgentIndex getAgentIndex(Long agentIndexId) {
        // Builds AgentIndex from its id on first use; later calls with the same id, across index
        // params and groups, reuse the cached object.
        return agentIndexMap.computeIfAbsent(agentIndexId, AgentIndex::new);
    }
}
