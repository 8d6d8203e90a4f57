/*
 * Runs an attribution analysis for a risk item against an index. execute wraps the raw params and
 * extra input in an AnalysisContext and loads the index record. It then builds an attribution JSON
 * from the risk record, using the risk data loader and an attribution strategy chosen by the risk
 * item's value type. The index's dimension entries are matched to values in that attribution to
 * produce the dimension parameters, the statistics map and the dimension type map. A missing index
 * or risk yields an empty map instead of a result.
 */
package kd.macc.iba.indexrisk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.entity.AnalysisContext;
import kd.macc.iba.helper.ConvertHelper;
import kd.macc.iba.indexrisk.attribution.AttributionStrategy;
import kd.macc.iba.indexrisk.attribution.AttributionStrategyFactory;
import kd.macc.iba.indexrisk.loader.DefaultRiskDataLoader;
import kd.macc.iba.indexrisk.loader.RiskDataLoader;

import org.apache.commons.lang.StringUtils;

/**
 * 归因分析策略
 * 用于根据指标和风险项，执行归因分析流程，并返回分析结果。
 */
public class AscribeAnalysisStrategy implements StrategyService {
    private static final Log log = LogFactory.getLog(AscribeAnalysisStrategy.class);
    /**
     * Created once per strategy instance and reused for every execute call; all risk reads and the
     * read-status update go through it.
     */
    private final RiskDataLoader riskDataLoader = new DefaultRiskDataLoader();

    @Override
    public Object execute(String operation, String params, Map<String, Object> otherInput) {
        AnalysisContext context = new AnalysisContext.Builder()
                .withParams(params)
                .withOtherInput(otherInput)
                .build();

        return processAnalysis(context);
    }



    /**
     * Returns an empty map rather than null when the index is not found or the attribution comes
     * back empty, which in this code happens when the risk record is missing; otherwise returns
     * the ordered result object.
     */
    private Object processAnalysis(AnalysisContext context) {
        DynamicObject index = loadIndex(context.getIndexId());
        if (ObjectUtils.isEmpty(index)) {
            return Collections.emptyMap();
        }

        JSONObject riskAttribution = buildRiskAttribution(
                context.getRiskId(),
                context.getChatSessionId(),
                context.getUserId());

        if (riskAttribution.isEmpty()) {
            return Collections.emptyMap();
        }

        return buildResult(context, index, riskAttribution);
    }

    private DynamicObject loadIndex(String indexId) {
        // The index id arrives as a string and is converted to a long before filtering by primary
        // key on iba_agentindex.
        QFilter filter = new QFilter("id", "=",
                ConvertHelper.StringToLongConvert(indexId));
        return BusinessDataServiceHelper.loadSingle("iba_agentindex", new QFilter[]{filter});
    }

    private JSONObject buildRiskAttribution(String riskId, String chatSessionId, String userId) {
        DynamicObject risk = riskDataLoader.loadRiskItem(riskId);
        if (ObjectUtils.isEmpty(risk)) {
            return new JSONObject(); // Return empty JSONObject
        }

        // The read status is updated before the attribution is built; a false return is only
        // logged, so the analysis still proceeds.
        boolean riskReadStatus = riskDataLoader.updateRiskReadStatus(
                ConvertHelper.StringToLongConvert(riskId),
                ConvertHelper.StringToLongConvert(userId));
        if (!riskReadStatus) {
            log.error("已读状态更新异常 riskId:{}", riskId);
        }

        // Organization info and analysis period are merged first and other dimension tags after,
        // so a tag whose id equals an earlier key overwrites it.
        JSONObject attribution = new JSONObject();
        attribution.putAll(riskDataLoader.buildOrganizationInfo(risk));
        attribution.putAll(riskDataLoader.buildAnalysisPeriod(risk));

        Map<Long, JSONObject> otherDimTag = riskDataLoader.buildOtherDimTag(risk);
        // Each other-dimension tag is stored under its own id field; buildDimensionParams later
        // looks these up by the dimension's primary key string.
        for (JSONObject json : otherDimTag.values()) {
            attribution.put(json.getString("id"), json);
        }

        // The strategy runs last so it sees the complete attribution, and it may throw
        // KDBizException, which escapes execute.
        determineAttributionType(attribution, risk, chatSessionId);
        log.info("风险调归因，构造归因数据：{}", attribution.toJSONString());
        return attribution;
    }

    private void determineAttributionType(JSONObject attribution,
                                          DynamicObject risk,
                                          String chatSessionId) throws KDBizException {
        DynamicObject riskItem = risk.getDynamicObject("riskitem");
        String valueType = Optional.ofNullable(riskItem.getString("valuetype")).orElse("");
        log.info("风险调归因，指标值类型：{}", valueType);
        // A null value type has already become an empty string, so both null and blank stop the
        // analysis with a localized business exception instead of reaching the factory.
        if (StringUtils.isBlank(valueType)) {
            throw new KDBizException(ResManager.loadKDString("指标值类型不可为空。",
                    "AscribeAnalysisStrategy_0", "macc-iba-business", new Object[0]));
        }

        AttributionStrategy strategy = AttributionStrategyFactory.getStrategy(valueType);
        strategy.determineAttribution(attribution, risk, riskItem, chatSessionId);
    }

    private JSONObject buildResult(AnalysisContext context, DynamicObject index, JSONObject riskAttribution) {
        // Passing true makes the fastjson object keep insertion order, so the context fields come
        // first in the output.
        JSONObject result = new JSONObject(true)
                .fluentPut("chatSessionId", context.getChatSessionId())
                .fluentPut("runId", context.getRunId())
                .fluentPut("identifyType", context.getIdentifyType())
                .fluentPut("userInput", context.getUserInput());

        // The dimension parameters are always wrapped in a one-element array.
        JSONArray dimensionParamsWrapper = new JSONArray();
        JSONObject dimensionParams = buildDimensionParams(index, riskAttribution);
        dimensionParamsWrapper.add(dimensionParams);

        JSONObject statisticsMap = buildStatisticsMap(index, riskAttribution);

        // The nested JSON values are serialized to strings, keeping their JSON escapes so the
        // strings stay valid JSON.
        return result
                .fluentPut("allDimensionTypeMap", buildDimensionTypeMap(index).toJSONString())
                .fluentPut("dimensionParams",
                        dimensionParamsWrapper.toJSONString())
                .fluentPut("statisticsMap",
                        statisticsMap.toJSONString());
    }

    private JSONObject buildDimensionParams(DynamicObject index, JSONObject riskAttribution) {
        JSONObject params = new JSONObject();
        JSONObject indexObj = new JSONObject()
                .fluentPut("id", index.getPkValue().toString());
        indexObj.put("name", index.getString("name"));
        params.put("index", indexObj);

        JSONArray dimensions = new JSONArray();
        DynamicObjectCollection entries = index.getDynamicObjectCollection("dimentry");
        entries.forEach(entry -> {
            String dimType = entry.getString("dimnesstype");
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String pkValue = String.valueOf(dimension.getPkValue());
            JSONArray values = new JSONArray();
            JSONObject value = new JSONObject();

            // Type 1 takes the analysis period from the attribution and type 0 the organization.
            // Any other type reads the attribution by dimension pk: an entry whose dimension pk is
            // 42 reads key "42" and uses its otherDimId and otherDimName, leaving value empty if
            // no such object exists.
            if ("1".equals(dimType)) {
                value.put("id", riskAttribution.getString("analysisId"));
                value.put("name", riskAttribution.getString("analysisName"));
            } else if ("0".equals(dimType)) {
                value.put("id", riskAttribution.getString("orgId"));
                value.put("name", riskAttribution.getString("orgName"));
            } else {
                JSONObject json = Optional.ofNullable(riskAttribution.getJSONObject(pkValue))
                        .orElseGet(JSONObject::new);
                if (!json.isEmpty()) {
                    value.put("id", json.getString("otherDimId"));
                    value.put("name", json.getString("otherDimName"));
                }
            }

            // A dimension with no resolved value is left out of the list entirely rather than sent
            // with an empty value array.
            if (!value.isEmpty()) {
                values.add(value);

                JSONObject dimData = new JSONObject()
                        .fluentPut("dimension_number", dimension.getString("number"))
                        .fluentPut("name", dimension.getString("name"))
                        .fluentPut("dimension_source",
                                dimension.getString("dimensionsource.number"))
                        .fluentPut("value", values);
                dimensions.add(dimData);
            }

            // periodKey is set for every type 1 entry even when its value was empty; if several
            // entries have type 1, the last one wins.
            if ("1".equals(dimType)) {
                params.put("periodKey", dimension.getString("number"));
            }
        });
        params.put("list", dimensions);
        return params;
    }

    private JSONObject buildStatisticsMap(DynamicObject index, JSONObject riskAttribution) {
        // Keyed by the index's primary key string. attribution_type comes from the attribution, so
        // it is null when nothing set that key, and the chart and granularity fields are left as
        // empty strings.
        return new JSONObject()
                .fluentPut(index.getPkValue().toString(),
                        new JSONObject()
                                .fluentPut("chart_type", "")
                                .fluentPut("time_merge_granularity", "")
                                .fluentPut("analysis_type", AnalysisTypeEnum.ATTRIBUTION_ANALYSIS.getValue())
                                .fluentPut("statistics_dimension", "")
                                .fluentPut("attribution_type",
                                        riskAttribution.getString("attribution_type"))
                                .fluentPut("index_id", index.getPkValue().toString()));
    }

    private JSONObject buildDimensionTypeMap(DynamicObject index) {
        JSONObject typeMap = new JSONObject();
        DynamicObjectCollection entries = index.getDynamicObjectCollection("dimentry");
        // Maps each dimension number to its dimnesstype; a repeated number keeps the type of the
        // last entry.
        entries.forEach(entry -> {
            DynamicObject dim = entry.getDynamicObject("dimension");
            typeMap.put(dim.getString("number"), entry.getString("dimnesstype"));
        });
        return typeMap;
    }
}
