/*
 * Builds the indicator rows for a diagnosis query from one request JSONObject. metricQuery groups
 * the requested period ids by change type and reads master and derived indicator values through
 * FasIndexHelper. Each value becomes an IndexExcelDTO row. For analysis periods with an industry
 * mapping, it also adds peer listed-company values from synced industry data and industry reports.
 * Later passes add industry, budget target, supervisory worse value and resolved dimension names
 * to every row before MetricHelper finishes them. The request object is changed throughout and
 * acts as shared state, so flags such as realnum, industryId and hasIndustry must be written
 * before the enrichment steps read them.
 */
package kd.macc.iba.diagnosis.fecthindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.compose.IndexTraceHelper;
import kd.macc.iba.compose.service.dto.QueryIndexBaseParam;
import kd.macc.iba.diagnosis.bean.ReportIndexParam;
import kd.macc.iba.diagnosis.constant.SupervisedNumResponse;
import kd.macc.iba.diagnosis.dto.IndexExcelDTO;
import kd.macc.iba.diagnosis.dto.IndexMappingResultDTO;
import kd.macc.iba.diagnosis.dto.ReportMappingDTO;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.diagnosis.enums.ChartUnitEnum;
import kd.macc.iba.diagnosis.enums.EvaluationTypeEnum;
import kd.macc.iba.diagnosis.enums.IndexErrorEnum;
import kd.macc.iba.diagnosis.enums.UnitCategoryEnum;
import kd.macc.iba.diagnosis.enums.VariationTypeEnum;
import kd.macc.iba.diagnosis.helper.MetricHelper;
import kd.macc.iba.enums.FasIndexComparisonEnum;
import kd.macc.iba.enums.SearchMode;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;
import kd.macc.iba.util.NumberUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * All members are static and no instance state is kept; every method works only on its arguments,
 * the request JSON and platform query services.
 */
public class MetricQueryUtil {

    private static final Log logger = LogFactory.getLog(MetricQueryUtil.class);
    /**
     * Entity of listed companies. It is read by id when the org id is not a bos_org record, by its
     * bosorg link when it is, and again to list the industry peers of an organisation.
     */
    private static String FAF_LISTED_COMPANY = "iba_listed_company";

    /**
     * Entity searched by industry number to turn a listed company's industry_number into the
     * industry id used as a filter on synced industry data.
     */
    private static String FAF_SYWG_INDUSTRY = "iba_sywg_industry";

    /**
     * Prefix put before the dimension keys that are copied onto derived-indicator objects. Derived
     * rows can then be grouped by the same dimension values as master rows, and these keys cannot
     * clash with their own keys such as name, value or period.
     */
    private static String FAF_DIMENSION_PREFIX = "dimension_";

    /**
     * Entry point. The request must carry statisticDimensions, a metric object holding
     * metricIdNumber, metricFasNumber, metricsMap and metricRelation, plus dimensionTypeMap,
     * dimensionMap, otherDimensionValueMap and otherDimensionNameMap. combineIds is required when
     * changeType is set. The prior, same-period and auxiliary arrays default to empty. The
     * returned list mixes master rows, chart rows and peer rows.
     */
    public static List<IndexExcelDTO> metricQuery(JSONObject queryParam) {
        JSONArray indexIds = queryParam.getJSONArray("indexIds");
        //统计维度
        JSONObject statistic = queryParam.getJSONObject("statisticDimensions");
        //必要参数本期期间id
        JSONArray combineIds = queryParam.getJSONArray("combineIds");
        JSONArray combineNames = queryParam.getJSONArray("combineNames");
        String changeType = queryParam.getString("changeType");
        //前N期
        JSONArray priorPeriodIds = Optional.ofNullable(queryParam.getJSONArray("priorPeriodIds")).orElseGet(() -> new JSONArray());
        JSONArray priorPeriodNames = Optional.ofNullable(queryParam.getJSONArray("priorPeriodNames")).orElseGet(() -> new JSONArray());
        String priorChangeType = queryParam.getString("priorChangeType");
        //同比期间
        JSONArray samePeriodIds = Optional.ofNullable(queryParam.getJSONArray("samePeriodIds")).orElseGet(() -> new JSONArray());
        JSONArray samePeriodNames = Optional.ofNullable(queryParam.getJSONArray("samePeriodNames")).orElseGet(() -> new JSONArray());
        String sameChangeType = queryParam.getString("sameChangeType");

        // Every period id queried, in the order registered. It is used to drop auxiliary periods
        // that are already queried, and later to find the previous year for supervisory values.
        List<String> allPeriod = new ArrayList<>();
        // Holds only the main change type and its current periods. This map drives the master FAF
        // query and the set of change types given to the index mapping.
        Map<String, Set<String>> changePeriodMap = new HashMap<>(1);
        if (!StringUtils.isEmpty(changeType)) {
            Set<String> collect = combineIds.stream().map(e -> String.valueOf(e)).collect(Collectors.toSet());
            changePeriodMap.computeIfAbsent(changeType, k -> new HashSet<>(1)).addAll(collect);
            allPeriod.addAll(collect);
        }
        //合并信息
        Map<String, List<String>> cpMap = changePeriodMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));

        JSONArray auxiliaryChartIds = Optional.ofNullable(queryParam.getJSONArray("auxiliaryChartIds")).orElseGet(() -> new JSONArray());
        JSONArray auxiliaryChartNames = Optional.ofNullable(queryParam.getJSONArray("auxiliaryChartNames")).orElseGet(() -> new JSONArray());
        String auxiliaryChangeType = queryParam.getString("auxiliaryChangeType");
        //可选参数图形指标期间
        Map<String, Set<String>> auxiliaryChangePeriodMap = new HashMap<>(1);
        if (!StringUtils.isEmpty(auxiliaryChangeType)) {
            // Periods already registered are filtered out, so one period is never queried as both
            // master and chart. Example: combineIds [101,102] and auxiliaryChartIds [102,103]
            // leave only 103 under auxiliaryChangeType.
            Set<String> collect = auxiliaryChartIds.stream().map(e -> String.valueOf(e)).filter(e -> !allPeriod.contains(e)).collect(Collectors.toSet());
            auxiliaryChangePeriodMap.computeIfAbsent(auxiliaryChangeType, k -> new HashSet<>(1)).addAll(collect);
            cpMap.computeIfAbsent(auxiliaryChangeType, k -> new ArrayList<>(1)).addAll(collect);
            allPeriod.addAll(collect);
        }
        // Prior periods share the auxiliary map. If priorChangeType equals auxiliaryChangeType,
        // both sets merge under one key and are queried together as chart rows.
        if (!StringUtils.isEmpty(priorChangeType)) {
            Set<String> collect = priorPeriodIds.stream().map(e -> String.valueOf(e)).filter(e -> !allPeriod.contains(e)).collect(Collectors.toSet());
            auxiliaryChangePeriodMap.computeIfAbsent(priorChangeType, k -> new HashSet<>(1)).addAll(collect);
            cpMap.computeIfAbsent(priorChangeType, k -> new ArrayList<>(1)).addAll(collect);
            allPeriod.addAll(collect);
        }
        // Same-period (year-on-year) ids are handled like prior ids. Because of the allPeriod
        // filter, a period first claimed by an earlier group is not repeated under this change
        // type.
        if (!StringUtils.isEmpty(sameChangeType)) {
            Set<String> collect = samePeriodIds.stream().map(e -> String.valueOf(e)).filter(e -> !allPeriod.contains(e)).collect(Collectors.toSet());
            auxiliaryChangePeriodMap.computeIfAbsent(sameChangeType, k -> new HashSet<>(1)).addAll(collect);
            cpMap.computeIfAbsent(sameChangeType, k -> new ArrayList<>(1)).addAll(collect);
            allPeriod.addAll(collect);
        }

        Long orgId = queryParam.getLong("orgId");
        String orgName = queryParam.getString("orgName");
        JSONObject orgInfo = new JSONObject();
        orgInfo.put("id", orgId);
        orgInfo.put("name", orgName);


        JSONObject otherDimensionValueMap = queryParam.getJSONObject("otherDimensionValueMap");
        JSONObject otherDimensionNameMap = queryParam.getJSONObject("otherDimensionNameMap");
        String periodSource = queryParam.getString("periodSource");

        JSONObject metricResult = queryParam.getJSONObject("metric");
        JSONObject metricIdNumber = metricResult.getJSONObject("metricIdNumber");
        JSONObject metricFasNumber = metricResult.getJSONObject("metricFasNumber");

        String indexName = queryParam.getString("indexName");
        JSONObject dimensionTypeMap = queryParam.getJSONObject("dimensionTypeMap");
        JSONObject dimensionMap = queryParam.getJSONObject("dimensionMap");

        JSONArray statistics_dimension = statistic.getJSONArray("statistics_dimension");
        // True only when periodSource is exactly iba_analysisperiod. This flag alone gates the
        // industry peer data here, and the same test gates budget targets and supervisory values.
        boolean isAnaPeriod = "iba_analysisperiod".equals(String.valueOf(Optional.ofNullable(periodSource).orElseGet(() -> "")));

        List<IndexExcelDTO> indexExcelDTOS = new ArrayList<>(50);
        // Default realnum written into the request. The org branch below may rewrite it, and
        // MetricHelper reads the final value.
        queryParam.put("realnum", "2");

        // System parameters are resolved before branching, even when the org id is missing,
        // because buildFinalMetric receives them in every case.
        JSONObject queryParamInfo = getQueryParamInfo(orgId);
        logger.info("<cwzdfx>--系统参数:{}", queryParamInfo);
        // Starts false and becomes true only when industry or report data actually returns rows.
        queryParam.put("hasIndustry", false);
        List<String> metricNumber = metricFasNumber.keySet().stream().collect(Collectors.toList());
        Map<String, List<String>> mapWithList = changePeriodMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));
        // The mapping is built from all FAF metric numbers and only the main change type.
        // Auxiliary periods therefore never affect which industry indicators are mapped.
        IndexMappingResultDTO mapping = IndexMappingHelper.getMapping(metricNumber, mapWithList.keySet());
        logger.info("<cwzdfx>--指标映射关系:{}", JSON.toJSONString(mapping));

        // Without a usable org id there is no industry context, so only FAF master and chart rows
        // are produced.
        if (orgId == null || orgId == 0){
            // Master rows for the current periods. The master flag separates them from chart rows
            // after both are merged into one array.
            JSONArray metricJson = queryFAFMetricInfo(combineIds, statistic, metricResult, false, changePeriodMap, indexName, orgInfo, otherDimensionNameMap, otherDimensionValueMap, changeType);
            metricJson.forEach(e -> {
                ((JSONObject)e).put("master", true);
            });
            // Chart rows are queried only when some auxiliary, prior or same-period change type
            // was registered. auxiliaryChartIds is passed so index tracing uses those ids.
            if (!auxiliaryChangePeriodMap.isEmpty()) {
                JSONArray chart = queryFAFMetricInfo(auxiliaryChartIds, statistic, metricResult, true, auxiliaryChangePeriodMap, indexName, orgInfo, otherDimensionNameMap, otherDimensionValueMap, changeType);
                chart.forEach(e -> {
                    ((JSONObject)e).put("master", false);
                });
                metricJson.addAll(chart);
            }
            // Error entries in metricJson become error-only DTOs, so the list may hold rows
            // without an index or period.
            indexExcelDTOS = buildFAFdDto(metricJson);
        } else {
            //获取系统参数
            String realnum = queryParamInfo.getString("realnum");
            boolean isOrgCompany = queryParamInfo.getBooleanValue("isOrgCompany");
            String industryName = queryParamInfo.getString("industryName");
            String industryId = queryParamInfo.getString("industryId");
            String industryNumber = queryParamInfo.getString("industryNumber");
            String orgStatistic = queryParamInfo.getString("orgStatistic");
            boolean hasIndustry = queryParamInfo.getBooleanValue("hasIndustry");
            String companyId = queryParamInfo.getString("companyId");
            // These values are copied into the request because getSupervisedNum, the industry
            // assignment below and MetricHelper read them from there.
            queryParam.put("isOrgCompany", isOrgCompany);
            queryParam.put("industryId", industryId);
            queryParam.put("industryName", industryName);
            queryParam.put("industryNumber", industryNumber);

            //focus 计算口径默认值设置
            queryParam.put("realnum", "2");
            // Only realnum 2 queries FAF values. For any other value indexExcelDTOS stays empty
            // here, and the result holds only industry and report rows.
            if ("2".equals(realnum)){
                JSONArray metricJson = queryFAFMetricInfo(combineIds, statistic, metricResult, false, changePeriodMap, indexName, orgInfo, otherDimensionNameMap, otherDimensionValueMap, changeType);
                metricJson.forEach(e -> {
                    ((JSONObject)e).put("master", true);
                });
                if (!auxiliaryChangePeriodMap.isEmpty()) {
                    JSONArray chart = queryFAFMetricInfo(auxiliaryChartIds, statistic, metricResult, true, auxiliaryChangePeriodMap, indexName, orgInfo, otherDimensionNameMap, otherDimensionValueMap, changeType);
                    chart.forEach(e -> {
                        ((JSONObject)e).put("master", false);
                    });
                    metricJson.addAll(chart);
                }
                indexExcelDTOS = buildFAFdDto(metricJson);
            } else {
                //计算口径实际值
                queryParam.put("realnum", "1");
            }
            // Peer data needs all three conditions: an analysis period source, an industry, and a
            // configured mapping.
            if (isAnaPeriod && hasIndustry && mapping.isConfig()) {
                JSONObject indexMapping = mapping.getIndexMapping();
                if (!CollectionUtils.isEmpty(indexMapping)){
                    List<String> indexMappingNums = indexMapping.values().stream().map(String::valueOf).collect(Collectors.toList());
                    // The listed company id is kept only for realnum 2; otherwise it becomes null,
                    // so queryIndustry adds no company-id exclusion and the report parameters
                    // carry no company.
                    companyId = "2".equals(realnum) ? companyId : null;
                    // Peer values come back under mapped indicator numbers and are passed through
                    // restoreIndexNumber with the same mapping before they join the list.
                    List<IndexExcelDTO> industryData = queryIndustry(otherDimensionValueMap, industryNumber, mapWithList, indexMappingNums, industryId, orgId, companyId, statistic);
                    IndexMappingHelper.restoreIndexNumber(industryData, mapping);
                    indexExcelDTOS.addAll(industryData);
                    if (!CollectionUtils.isEmpty(industryData)) {
                        queryParam.put("hasIndustry", true);
                    }
                }

                //方式2：查询行业财报
                ReportMappingDTO reportMapping = mapping.getReportMapping();
                // Either mapping may be null. An empty object stands in so that the emptiness test
                // below works.
                JSONObject yearMapping = Optional.ofNullable(reportMapping.getYearMapping()).orElseGet(() -> new JSONObject());
                JSONObject quarterMapping = Optional.ofNullable(reportMapping.getQuarterMapping()).orElseGet(() -> new JSONObject());
                if (!(yearMapping.isEmpty() && quarterMapping.isEmpty())){
                    ReportIndexParam reportIndexParam = new ReportIndexParam();
                    reportIndexParam.setIndustryId(industryId);
                    reportIndexParam.setIndustryNumber(industryNumber);
                    // Year-mapped numbers come first, then quarter-mapped ones. Duplicates are not
                    // removed.
                    List<String> numbers = yearMapping.values().stream().map(String::valueOf).collect(Collectors.toList());
                    numbers.addAll(quarterMapping.values().stream().map(String::valueOf).collect(Collectors.toList()));
                    reportIndexParam.setIndexNumbers(numbers);
                    // Unlike the peer query above, the report query receives cpMap, which holds
                    // the auxiliary, prior and same-period ids as well as the main ones.
                    reportIndexParam.setCpMap(cpMap);
                    reportIndexParam.setBosorgId(orgId);
                    reportIndexParam.setCompanyId(companyId);
                    reportIndexParam.setStatistic(statistic);
                    reportIndexParam.setOtherDimension(otherDimensionValueMap);
                    List<IndexExcelDTO> reportIndex = IndexMappingHelper.getReportIndex(reportIndexParam);
                    IndexMappingHelper.restoreIndexNumber(reportIndex, mapping);
                    indexExcelDTOS.addAll(reportIndex);
                    if (!CollectionUtils.isEmpty(reportIndex)) {
                        queryParam.put("hasIndustry", true);
                    }
                }
            }
        }
        // Read back from the request, so in the org branch it is the value from getQueryParamInfo.
        // When no org id was given it is whatever the caller sent.
        String industryId = queryParam.getString("industryId");
        String industryName = queryParam.getString("industryName");
        // A request-level industry overrides every row, peer rows included.
        if (!StringUtils.isEmpty(industryId)) {
            indexExcelDTOS.forEach(e -> {
                e.setIndustry(industryId);
                e.setIndustryName(industryName);
            });
        }
        // Org ids of all rows, ignoring empty and "0". Non-numeric ids would make parseLong throw.
        // The set later restricts the budget target query.
        Set<Long> orgCollectionIds = indexExcelDTOS.stream().filter(e -> StringUtils.isNotEmpty(e.getOrgnazition()) && !"0".equals(e.getOrgnazition())).map(e -> Long.parseLong(e.getOrgnazition())).collect(Collectors.toSet());
        // Without a request-level industry, each row gets the industry configured for its own org
        // through one indexConfigQuery call per row.
        if (StringUtils.isEmpty(industryId) && orgCollectionIds.size() > 0) {
            for (IndexExcelDTO indexExcelDTO : indexExcelDTOS) {
                  if (StringUtils.isEmpty(indexExcelDTO.getOrgnazition())) continue;
                  Map<String, String> map =  IndexQueryUtil.indexConfigQuery(Long.parseLong(indexExcelDTO.getOrgnazition()));
                  indexExcelDTO.setIndustry(map.get("industryId"));
                  indexExcelDTO.setIndustryName(map.get("industryName"));
            }
        }

        queryParam.put("allOrgIds", orgCollectionIds);
        // Budget targets must be read before getAllDimension runs, because getAllDimension
        // replaces the id values in each row's otherDimension with display names, and the budget
        // lookup matches on ids.
        getBudgetTarget(queryParam, indexExcelDTOS);
        //监管查询接口
        getSupervisedNum(queryParam, allPeriod, indexExcelDTOS, mapping);

        // Statistic dimensions of type 0 or 1 in dimensionTypeMap are removed from the
        // other-dimension filter map given to buildFinalMetric. Others stay.
        statistics_dimension.forEach(e -> {
            Object dimensionTypeValue = dimensionTypeMap.get(e + "");
            if ("0".equals(dimensionTypeValue) || "1".equals(dimensionTypeValue)){
                otherDimensionValueMap.remove(e);
            }

        });
        // Must run last among the enrichment steps, because it turns raw dimension values into
        // names.
        getAllDimension(indexExcelDTOS, queryParam);
        MetricHelper.buildFinalMetric(indexExcelDTOS, queryParamInfo, queryParam, otherDimensionValueMap);
        return indexExcelDTOS;
    }

    /**
     * Returns the name field of the record whose id equals value in entityName. Entity names
     * starting with assistantsource are read from bos_assistantdata_detail instead. It returns an
     * empty string when entityName is empty or the record is missing. A non-empty value must parse
     * as a long.
     */
    private static String geDimensionName(String entityName, Object value) {
        if (!StringUtils.isEmpty(entityName) && !StringUtils.isEmpty(value + "")) {
            DynamicObject dynamicObject = null;
            List<QFilter> qFilters = new ArrayList<>(8);
            qFilters.add(new QFilter("id", "=", Long.parseLong(value + "")));
            if (entityName.startsWith("assistantsource")){
                dynamicObject = QueryServiceHelper.queryOne("bos_assistantdata_detail", "name", qFilters.toArray(new QFilter[0]));
            } else {
                dynamicObject = QueryServiceHelper.queryOne(entityName, "name", qFilters.toArray(new QFilter[0]));
            }
            if (dynamicObject == null) {
                return "";
            }
            return dynamicObject.getString("name");
        }
        return "";
    }

    /**
     * Gives every row an allDimension array holding the org entry, then the period entry, then one
     * entry per key of the row's otherDimension. Each entry has the dimension number, name, id,
     * type, raw value and resolved name. Rows whose index is not a metric number get an empty
     * array.
     */
    private static void getAllDimension(List<IndexExcelDTO> indexExcelDTOS, JSONObject queryParam) {
        JSONObject metricResult = queryParam.getJSONObject("metric");
        Map<Object, DynamicObject> metricsMap = (Map<Object, DynamicObject>) metricResult.get("metricsMap");
        // Keyed by metric number to match DTO index values. Two metrics with the same number would
        // make toMap throw.
        Map<String, DynamicObject> metricsNumMap = metricsMap.values().stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e));
        JSONObject dimensionMap = queryParam.getJSONObject("dimensionMap");
        for (IndexExcelDTO dto : indexExcelDTOS) {
            JSONArray allDimensions = new JSONArray();
            // Peer rows whose index number matches no FAF metric fall into the empty-array branch.
            DynamicObject dynamicObject = metricsNumMap.get(dto.getIndex());
            if (Objects.isNull(dynamicObject)){
                dto.setAllDimension(allDimensions);
                continue;
            }
            DynamicObjectCollection dimension = dynamicObject.getDynamicObjectCollection("dimentry");

            // Every metric must have a dimension entry of type 0, which is treated as the
            // organisation dimension, and one of type 1, the period dimension.
            DynamicObject orgDy = dimension.stream().filter(e -> "0".equals(e.getString("dimnesstype"))).findFirst().get();
            String orgDNumber = orgDy.getString("dimension.number");
            String orgDName = orgDy.getString("dimension.name");
            String orgDId = orgDy.getString("dimension.id");
            JSONObject orgObj = new JSONObject();
            orgObj.put("dimensionNumber", orgDNumber);
            orgObj.put("dimensionName", orgDName);
            orgObj.put("dimensionId", orgDId);
            orgObj.put("dimensionType", orgDy.getString("dimnesstype"));
            orgObj.put("value", dto.getOrgnazition());
            // dimensionMap maps a dimension number to the entity holding its members, so the org
            // value is resolved to a name in that entity.
            String orgName = geDimensionName(dimensionMap.getString(orgDNumber), dto.getOrgnazition());
            orgObj.put("name", orgName);
            allDimensions.add(orgObj);

            DynamicObject periodDy = dimension.stream().filter(v -> "1".equals(v.getString("dimnesstype"))).findFirst().get();
            String periodDNumber = periodDy.getString("dimension.number");
            String periodDName = periodDy.getString("dimension.name");
            String periodDId = periodDy.getString("dimension.id");
            JSONObject periodObj = new JSONObject();
            periodObj.put("dimensionNumber", periodDNumber);
            periodObj.put("dimensionName", periodDName);
            periodObj.put("dimensionId", periodDId);
            periodObj.put("dimensionType", periodDy.getString("dimnesstype"));
            periodObj.put("value", dto.getPeriod());
            String periodName = geDimensionName(dimensionMap.getString(periodDNumber), dto.getPeriod());
            periodObj.put("name", periodName);
            allDimensions.add(periodObj);

            // The remaining dimensions are keyed by number. Keys in the row's otherDimension are
            // expected to be among them, since their definition is read without a null check.
            Map<String, DynamicObject> otherDimensions = dimension.stream().filter(v -> !"0".equals(v.getString("dimnesstype")) && !"1".equals(v.getString("dimnesstype")))
                    .collect(Collectors.toMap(e -> e.getString("dimension.number"), e -> e));
            JSONObject realOtherDimension = Optional.ofNullable(dto.getOtherDimension()).orElseGet(() -> new JSONObject());
            for (Map.Entry<String, Object> entries : realOtherDimension.entrySet()) {
                DynamicObject dynamicObject1 = otherDimensions.get(entries.getKey());
                JSONObject obj = new JSONObject();
                obj.put("dimensionNumber", dynamicObject1.getString("dimension.number"));
                obj.put("dimensionName", dynamicObject1.getString("dimension.name"));
                obj.put("dimensionId", dynamicObject1.getString("dimension.id"));
                obj.put("dimensionType", dynamicObject1.getString("dimnesstype"));
                obj.put("value", entries.getValue());
                String name = geDimensionName(dimensionMap.getString(dynamicObject1.getString("dimension.number")), entries.getValue());
                obj.put("name", name);
                // The value is replaced by its name inside the same object that setOtherDimension
                // stores, so after this pass the row's otherDimension holds names rather than ids.
                realOtherDimension.put(entries.getKey(), name);
                allDimensions.add(obj);
            }
            dto.setOtherDimension(realOtherDimension);
            dto.setAllDimension(allDimensions);
        }
    }

    /**
     * Maps each period id to the year before its stored year, as a string. For example, year 11
     * gives "10". Periods with an empty year are left out. ids and allYear come from the same
     * result rows, so index i pairs them.
     */
    private static Map<String, String> getLastPeriod(String periodSource, List<String> periodIds) {
        List<Long> collect = periodIds.stream().map(e -> Long.parseLong(e)).distinct().collect(Collectors.toList());
        DynamicObjectCollection periods = QueryServiceHelper.query(periodSource, "id,year", new QFilter("id", "in", collect).toArray());
        List<String> ids = periods.stream().map(e -> e.getString("id")).collect(Collectors.toList());
        List<String> allYear = periods.stream().map(e -> e.getString("year")).collect(Collectors.toList());
        Map<String, String> map = new HashMap<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            String period = ids.get(i);
            String year = allYear.get(i);
            if (!kd.bos.orm.util.StringUtils.isEmpty(year)){
                map.put(period, String.valueOf(Integer.parseInt(year) - 1));
            }
        }
        return map;
    }

    /**
     * Writes a supervisory worse value into regulatoryObjectives, for analysis periods only.
     * Values are fetched once per industry and previous year, keyed as "<industry>_<year>", and
     * each row then picks the response whose index number equals its mapped number.
     */
    public static void getSupervisedNum(JSONObject queryParam, List<String> allPeriod, List<IndexExcelDTO> indexExcelDTOS, IndexMappingResultDTO mapping) {
        boolean isAnaPeriod = "iba_analysisperiod".equals(String.valueOf(Optional.ofNullable(queryParam.get("periodSource")).orElseGet(() -> "")));
        if (!isAnaPeriod) return;

        JSONObject metricResult = queryParam.getJSONObject("metric");
        List<Long> industryList = new ArrayList<>(1);
        String industryId = queryParam.getString("industryId");
        if (!StringUtils.isEmpty(industryId)) {
            industryList.add(Long.parseLong(industryId));
        } else {
            // Without a request-level industry, the distinct industries already set on the rows
            // are used. Each must be numeric.
            industryList.addAll(indexExcelDTOS.stream().filter(e -> StringUtils.isNotEmpty(e.getIndustry())).map(e -> Long.parseLong(e.getIndustry())).distinct().collect(Collectors.toList()));
        }

        if (industryList.isEmpty()) return;

        JSONArray indexIds = queryParam.getJSONArray("indexIds");
        Map<Object, DynamicObject> metricsMap = (Map<Object, DynamicObject>) metricResult.get("metricsMap");
        // Previous years are derived from every registered period, so one query per industry and
        // year covers master, chart and prior rows.
        Map<String, String> lastPeriod = getLastPeriod("iba_analysisperiod", allPeriod);
        List<String> lastYears = lastPeriod.values().stream().distinct().collect(Collectors.toList());

        JSONObject indexMapping = mapping.getIndexMapping();
        // Queries use the mapped indicator numbers, so rows are matched below through indexMapping
        // rather than by their own index.
        List<String> collect = indexMapping.values().stream().map(String::valueOf).collect(Collectors.toList());
        Map<String, List<SupervisedNumResponse>> supervisedNumMap = new HashMap<>(industryList.size());
        for (int j = 0; j < industryList.size(); j++) {
            Long industry = industryList.get(j);
            for (int i = 0; i < lastYears.size(); i++) {
                List<SupervisedNumResponse> supervisedNums = new ArrayList<>(10);
                Integer lastYear = Integer.parseInt(lastYears.get(i));
                // Example: industries [7] and years ["10","9"] give two queries, stored under
                // "7_10" and "7_9".
                supervisedNums.addAll(SupervisedNumQueryHelper.queryAllSupervisedNum(lastYear, collect, industry));
                supervisedNumMap.put(industry + "_" + lastYear, supervisedNums);
            }
        }
        logger.info("<cwzdfx>--监管:{}", supervisedNumMap);
        logger.info("<cwzdfx>--监管去年期间:{}", lastPeriod);
        if (supervisedNumMap.isEmpty()) {
            return;
        }
        for (IndexExcelDTO indexExcelDTO : indexExcelDTOS) {
            String industry = indexExcelDTO.getIndustry();
            String period = indexExcelDTO.getPeriod();
            // A period with no year gives a key ending in null, which has no entry, so that row is
            // left unchanged.
            String lastYear = lastPeriod.get(period);
            if (StringUtils.isEmpty(industry)) continue;

            List<SupervisedNumResponse> supervisedNumResponses = supervisedNumMap.get(industry + "_" + lastYear);
            if (supervisedNumResponses == null || supervisedNumResponses.isEmpty()) continue;
            String number = indexMapping.getString(indexExcelDTO.getIndex());
            logger.info("<cwzdfx>--监管指标number:{}, period: {}, lastYear: {}", number, period, lastYear);
            List<SupervisedNumResponse> supCollect = supervisedNumResponses.stream().filter(e -> Objects.equals(number, e.getIndexNumber())).collect(Collectors.toList());
            // An empty response is used when nothing matches, which sends the row into the branch
            // that sets an empty objective.
            SupervisedNumResponse supervisedNumResponse = new SupervisedNumResponse();
            if (supCollect.size() > 0) {
                supervisedNumResponse = supCollect.get(0);
            }
            if (supervisedNumResponse.getWorseValue() != null) {
                indexExcelDTO.setRegulatoryObjectives(supervisedNumResponse.getWorseValue().toPlainString());
            } else {
                logger.info("<cwzdfx>--监管无数据:{}, 监管：{}", indexExcelDTO, supervisedNumResponse);
                indexExcelDTO.setRegulatoryObjectives("");
            }
        }
        logger.info("<cwzdfx>--监管处理后数据:{}", indexExcelDTOS);
    }

    /**
     * Sets budgetTargetValue on each row that has an org, for analysis periods only. Targets are
     * loaded for the requested index ids and the collected org ids, grouped by index number, and
     * resolved per row from org, period, change type and the row's other dimensions.
     */
    public static void getBudgetTarget(JSONObject queryParam, List<IndexExcelDTO> indexExcelDTOS) {
        String realnum = queryParam.getString("realnum");
        JSONArray indexIds = queryParam.getJSONArray("indexIds");
        // allOrgIds is read before the period-source check, so it must be present whenever the
        // source is iba_analysisperiod.
        JSONArray allOrgIds = queryParam.getJSONArray("allOrgIds");
        boolean isAnaPeriod = "iba_analysisperiod".equals(String.valueOf(Optional.ofNullable(queryParam.get("periodSource")).orElseGet(() -> "")));
        if (!isAnaPeriod) return;
        List<Long> ids = indexIds.stream().map(e -> Long.parseLong(e + "")).collect(Collectors.toList());
        DynamicObjectCollection dynamicObjects = AgentIndexBudgetHelper.queryBudgetTargetByIndexIds(ids,allOrgIds.stream().map(e -> Long.parseLong(e + "")).collect(Collectors.toList()));
        if (dynamicObjects == null) return;
        Map<String, List<DynamicObject>> indexBudgetTargetMap = dynamicObjects.stream().collect(Collectors.groupingBy(e -> e.getString("index.number")));
        for (IndexExcelDTO indexExcelDTO : indexExcelDTOS) {
            JSONObject otherDimension = indexExcelDTO.getOtherDimension();
            Map<String, Object> dmap = new HashMap<>(1);
            if (Objects.nonNull(otherDimension)){
                // Dimension ids are converted to a plain map for matching. This still holds ids
                // here, because getAllDimension has not run yet.
                dmap = otherDimension.toJavaObject(Map.class);
            }
            String number = indexExcelDTO.getIndex();
            List<DynamicObject> collect = indexBudgetTargetMap.get(number);
            // An index with no targets gets an empty list, so the helper still runs for it.
            if (CollectionUtils.isEmpty(collect)) {
                collect = new ArrayList<>(1);
            }
            String bosOrgId = indexExcelDTO.getOrgnazition();
            if (StringUtils.isEmpty(bosOrgId)) continue;
            String period = indexExcelDTO.getPeriod();
            String changeType = indexExcelDTO.getChangeType();
            // The period must be numeric. A row from an error entry has no org and is skipped
            // above.
            String indexBudgetTarget = AgentIndexBudgetHelper.getIndexBudgetTarget(collect, Long.parseLong(bosOrgId + ""), Long.parseLong(period), changeType, dmap);
            indexExcelDTO.setBudgetTargetValue(indexBudgetTarget);
        }
    }

    /**
     * Converts query objects to DTOs in order. An object with an error key becomes a DTO holding
     * only the message and NEED_MSG code. Otherwise index and indexNumber are both set from
     * indexNumber, and the trace tree and derived list are copied across.
     */
    public static List<IndexExcelDTO> buildFAFdDto(JSONArray metricJson) {
        List<IndexExcelDTO> list = new ArrayList<>(metricJson.size());
        for (int i = 0; i < metricJson.size(); i++) {
            JSONObject metric = metricJson.getJSONObject(i);
            IndexExcelDTO dto = new IndexExcelDTO();
            if (metric.containsKey("error")){
                dto.setErrorDesc(metric.getString("error"));
                dto.setErrorCode(IndexErrorEnum.NEED_MSG.getValue());
                list.add(dto);
            } else{
                dto.setManageId(metric.getString("manageId"));
                dto.setMaster(metric.getBooleanValue("master"));
                dto.setIndexNumber(metric.getString("indexNumber"));
                dto.setIndex(metric.getString("indexNumber"));
                dto.setPeriod(metric.getString("period"));
                dto.setChangeType(metric.getString("changeType"));
                dto.setOrgnazition(metric.getString("orgnazition"));
                dto.setOrgnazitionName(metric.getString("orgnazitionName"));
                dto.setActualValue(metric.getString("actualValue"));
                dto.setOtherDimension(metric.getJSONObject("otherDimension"));
                dto.setDeriveIndex(metric.getJSONArray("deriveIndex"));
                dto.setIndexTraceResults(metric.getJSONObject("indexTraceResults"));
                list.add(dto);
            }
        }
        return list;
    }

    /**
     * For each metric and change type, finds the managing FAF indicator in metricRelation and
     * queries its values over the built dimension filters. It attaches the derived values sharing
     * the same dimension values and returns one JSON object per master value, or per error.
     * jsonArray collects results across all metrics and change types.
     */
    public static JSONArray queryFAFMetricInfo(JSONArray combineIds, JSONObject statistic, JSONObject metricResult, Boolean isChart,
                                               Map<String, Set<String>> changePeriodMap, String indexName, JSONObject orgInfo,
                                               JSONObject otherDimensionNameMap, JSONObject otherDimensionValueMap, String combineChange) {
        JSONArray statisticsDimension = statistic.getJSONArray("statistics_dimension");
        if (statisticsDimension == null) {
            statisticsDimension = new JSONArray();
        }
        JSONArray finalStatisticsDimension = statisticsDimension;
        String analysisType = statistic.getString("analysis_type");
        String dimension_composition = "";
        // The composition dimension is used only when no statistic dimension is given.
        if (statisticsDimension.size() == 0) {
            dimension_composition = statistic.getString("dimension_composition");
        }
        Map<Object, DynamicObject> metricsMap = (Map<Object, DynamicObject>) metricResult.get("metricsMap");
        JSONObject metricRelation = metricResult.getJSONObject("metricRelation");
        JSONObject metricIdNumber = metricResult.getJSONObject("metricIdNumber");

        JSONArray jsonArray = new JSONArray();
        for (DynamicObject metric : metricsMap.values()) {
            String agentIndexIdStr = metric.getString("id");
            Long agentIndexId = Long.parseLong(agentIndexIdStr);
            String number = metric.getString("number");
            // mulaspect switches derived-indicator lookup to the sub-entries, whose FAF indicator
            // is chosen by analysis scene.
            boolean mulaspect = metric.getBoolean("mulaspect");
            JSONObject changeSceneObj = metricRelation.getJSONObject(agentIndexIdStr);
            DynamicObjectCollection entryentity = metric.getDynamicObjectCollection("entryentity");
            // Only derive entries with derive_enable set take part in any later step.
            List<DynamicObject> deriveEntity = entryentity.stream().filter(e -> e.getBoolean("derive_enable")).collect(Collectors.toList());

            Set<Map.Entry<String, Set<String>>> entries = changePeriodMap.entrySet();
            for (Map.Entry<String, Set<String>> entry : entries) {
                JSONObject metricInfo = new JSONObject();
                String changeType = entry.getKey();
                Set<String> periods = entry.getValue();
                VariationTypeEnum variationTypeValue = VariationTypeEnum.getVariationTypeValue(changeType);
                // metricRelation must hold an object for this metric id. Its value for the change
                // type is the managing FAF indicator id, and null or 0 means none.
                Long manageMetricId = changeSceneObj.getLong(changeType);
                if (manageMetricId == null || manageMetricId == 0) {
                    // Without a managing indicator the metric can still answer through a derive
                    // entry named indexName. With none, one error object is added for the change
                    // type and the type is skipped.
                    List<DynamicObject> askIndex = deriveEntity.stream().filter(e -> e.getString("deriveindexname").equals(indexName)).collect(Collectors.toList());
                    if (askIndex.isEmpty()) {
                        String indexQueryUtil_2_5 = ResManager.loadKDString("抱歉，未查询到%1$s，无法为您提供%2$s的相关数据。您可以检查配置或咨询管理员。", "IndexQueryUtil_28", "macc-iba-business", new Object[0]);
                        String desc = indexName + (variationTypeValue != null ? variationTypeValue.getFafSceneName() : "");
                        String otherName = otherDimensionNameMap.values().stream().map(String::valueOf).collect(Collectors.joining());
                        // The message joins indexName with the scene name for the first
                        // placeholder, and the org name, the other dimension names and indexName
                        // for the second.
                        metricInfo.put("error", String.format(indexQueryUtil_2_5, desc, orgInfo.getString("name") + otherName + indexName));
                        jsonArray.add(metricInfo);
                        continue;
                    }
                }
                Set<String> dimensionNumber = new HashSet<>(1);
                JSONObject dimensionType = new JSONObject();
                Long orgInfoId = orgInfo.getLong("id");
                // Besides returning filters keyed by dimension id, this call fills dimensionNumber
                // with the dimension columns to read and dimensionType with the org and period
                // dimension numbers under "0" and "1".
                Map<Long, Object[]> dimFilters = buildFAFDimensionParam(metric, orgInfoId, periods, finalStatisticsDimension, otherDimensionValueMap, dimensionNumber, dimensionType, dimension_composition);
                logger.info("<cwzdfx>--faf试计算接口维度 {}", JSON.toJSONString(dimFilters));

                // An unknown change type yields an empty scene code. In mulaspect mode,
                // handleDeriveInfo then keeps its default id 0 unless a scene number is also
                // empty.
                String fafSceneCode = Objects.isNull(variationTypeValue) ? "" : variationTypeValue.getFafSceneCode();

                //取数指标
                JSONArray deriveList = new JSONArray();
                List<JSONObject> computeDerives = new ArrayList<>(1);
                List<DynamicObject> computeDeriveList = new ArrayList<>(1);
                // Master queries fetch every derive entry of fetch type 1. Chart queries fetch
                // only the entry named indexName, because the chart shows that one indicator.
                if (!isChart) {
                    deriveList = queryFAFDeriveMetricInfo(mulaspect, fafSceneCode, deriveEntity,dimFilters, dimensionNumber, dimensionType, agentIndexId);
                    // Fetch type 0 entries are not queried. They become placeholder objects below
                    // with only name, type and fetch type, and are appended to every master row.
                    computeDeriveList = deriveEntity.stream().filter(e -> "0".equals(e.getString("derive_fetchtype"))).collect(Collectors.toList());
                } else {//图形指标
                    List<DynamicObject> derives = deriveEntity.stream().filter(e -> e.getString("deriveindexname").equals(indexName)).collect(Collectors.toList());
                    //辅助列表取图形指标
                    deriveList = queryFAFDeriveMetricInfo(mulaspect, fafSceneCode, derives, dimFilters, dimensionNumber, dimensionType, agentIndexId);
                    computeDeriveList = derives.stream().filter(e -> e.getString("deriveindexname").equals(indexName) && "0".equals(e.getString("derive_fetchtype"))).collect(Collectors.toList());
                }

                for (DynamicObject derive : computeDeriveList) {
                    String deriveIndextype = derive.getString("derive_indextype");
                    String fetchtype = derive.getString("derive_fetchtype");
                    String deriveindexname = derive.getString("deriveindexname");
                    JSONObject deriveObj = buildDriveObj(deriveindexname, "", deriveIndextype, "", "", "", "", "", fetchtype, "", "");
                    computeDerives.add(deriveObj);
                }
                //指标血缘
                JSONObject indexTraceResults = getIndexTraceValues(combineIds, fafSceneCode, mulaspect, indexName, manageMetricId, metric, orgInfoId, statistic, otherDimensionValueMap);
                if (manageMetricId == null || manageMetricId == 0) {
                    // Without a managing indicator, each period gets a master row built from the
                    // derived values named indexName for that period, and the actual value is left
                    // empty.
                    for (String periodId : periods) {
                        JSONObject masterMetric = new JSONObject();
                        List<JSONObject> collect = deriveList.stream().map(v -> (JSONObject) v).filter(v -> Objects.equals(v.getString("name"), indexName)
                                && Objects.equals(v.getString("period"), periodId)).collect(Collectors.toList());
                        if(CollectionUtils.isEmpty(collect)) {
                            logger.info("<cwzdfx>--查询财务分析基础服务，未获取到指标值: {}，{}", indexName, combineChange);
                            // A missing value is reported as an error only for the main change
                            // type. Auxiliary, prior and same-period types simply skip that
                            // period.
                            if (!combineChange.equals(changeType)) continue;
                            String indexQueryUtil_2_5 = ResManager.loadKDString("抱歉，未查询到%1$s，无法为您提供%2$s的相关数据。您可以检查配置或咨询管理员。", "IndexQueryUtil_28", "macc-iba-business", new Object[0]);
                            String desc = indexName + (variationTypeValue != null ? variationTypeValue.getFafSceneName() : "");
                            String otherName = otherDimensionNameMap.values().stream().map(String::valueOf).collect(Collectors.joining());
                            masterMetric.put("error", String.format(indexQueryUtil_2_5, desc, orgInfo.getString("name") + otherName + indexName));
                            jsonArray.add(masterMetric);
                            continue;
                        }
                        // The JSON round trip gives the row its own copies, so later edits of one
                        // row's derived objects do not touch another.
                        JSONArray derives = JSONArray.parseArray(JSON.toJSONString(collect));
                        masterMetric = buildMasterObj("", number, periodId, changeType, orgInfo, "", otherDimensionValueMap, derives, "");
                        jsonArray.add(masterMetric);
                    }
                    continue;
                }
                List<JSONObject> collect;
                String masterNumber = metricIdNumber.getString(String.valueOf(manageMetricId));
                QueryFasIndexParam queryFasIndexParam =  new QueryFasIndexParam(manageMetricId, FasIndexComparisonEnum.C_00.getCode(), dimFilters);
                // The master value is always read with comparison C_00, so it is the plain value,
                // with the same filters as the derived values.
                JSONArray masterMetrics = queryFAFMetricInfo(agentIndexId, masterNumber, dimensionNumber, queryFasIndexParam);
                // 此处判断有没有error
                boolean hasError = masterMetrics.stream().anyMatch(e -> ((JSONObject) e).containsKey("error"));
                if (hasError) {
                    for (Object obj : masterMetrics) {
                        JSONObject metricObj = (JSONObject) obj;
                        for (String periodId : periods) {
                            JSONObject masterMetric = buildMasterObj(manageMetricId+"", number, periodId, changeType, orgInfo, "", otherDimensionValueMap, deriveList, metricObj.getString("error"));
                            jsonArray.add(masterMetric);
                        }
                    }
                    continue;
                }
                // Groups derived values by their prefixed dimension values, joined in
                // dimensionNumber's iteration order. For dimensions {org, period} with
                // dimension_org 1 and dimension_period 9, the key is "19".
                Map<String, List<JSONObject>> deriveGroup = deriveList.stream().map(v -> (JSONObject) v).collect(Collectors.groupingBy(e -> {
                    StringBuilder sb = new StringBuilder();
                    dimensionNumber.forEach(v -> {
                        sb.append(e.getString(FAF_DIMENSION_PREFIX + v));
                    });
                    return sb.toString();
                }));
                logger.info("<cwzdfx>--faf试计算接口主指标返回 {}，分组指标{}，计算指标{}", deriveList, deriveGroup, computeDerives);
                logger.info("<cwzdfx>--faf试计算主指标返回 {}", masterMetrics);
                for (Object masterMetricObj : masterMetrics) {
                    JSONObject masterMetric = (JSONObject) masterMetricObj;
                    // Column names come from the dimension numbers stored under "0" and "1" by
                    // buildFAFDimensionParam.
                    String orgKey = dimensionType.getString("0");
                    String periodKey = dimensionType.getString("1");
                    String valueKey = "_index_" + masterNumber;
                    //期间、组织从行中取，顺序一致
                    String actualValue = masterMetric.getString(valueKey);
                    String orgId = masterMetric.getString(orgKey);
                    String period = masterMetric.getString(periodKey);
                    // Removing the value column leaves only dimension columns, which are used both
                    // for the group key and, after org and period are removed, as the other
                    // dimensions.
                    masterMetric.remove(valueKey);

                    StringBuilder sb = new StringBuilder();
                    // Reading the plain dimension columns in the same set order rebuilds the
                    // derived group key. A master row with org 1 and period 9 finds group "19".
                    dimensionNumber.forEach(v -> {
                        sb.append(masterMetric.getString(v));
                    });
                    //取数指标与计算指标合并
                    collect = Optional.ofNullable(deriveGroup.get(sb.toString())).orElseGet(() -> new ArrayList<>(1));
                    collect.addAll(computeDerives);

                    //按照实体排序
                    List<JSONObject> sortCollect = orderByEntity(collect, deriveEntity);
                    //维度顺序不定吗，需要构造可寻址的维度数据
                    masterMetric.remove(orgKey);
                    masterMetric.remove(periodKey);
                    JSONObject org = new JSONObject();
                    org.put("id", orgId);
                    // The name is left blank. buildMasterObj stores the id as a long, converted
                    // from this string.
                    org.put("name", "");
                    //不确定否存在重名问题，需要重新组装维度名称
                    Set<Map.Entry<String, Object>> otherEntries = masterMetric.entrySet();
                    JSONObject otherDimensions = new JSONObject();
                    for (Map.Entry<String, Object> otherEntrie : otherEntries) {
                        String otherEntrieKey = otherEntrie.getKey();
                        Object otherEntrieValue = otherEntrie.getValue();
                        otherDimensions.put(otherEntrieKey, otherEntrieValue);
                    }
                    JSONArray derives = JSONArray.parseArray(JSON.toJSONString(sortCollect));
                    JSONObject cs = buildMasterObj(manageMetricId+"", number, period, changeType, org, actualValue, otherDimensions, derives, "");
                    // Picks the trace tree for this row's period. An empty object stands in when
                    // tracing was not applicable.
                    cs.put("indexTraceResults", Objects.isNull(indexTraceResults) ? new JSONObject() : indexTraceResults.getJSONObject(period));
                    jsonArray.add(cs);
                }
                //指标错误取数指标返回
                if (jsonArray.isEmpty()) {
                    //focus 取数指标为空返回结果
                    collect = deriveList.stream().map(v -> (JSONObject) v).filter(v -> v.getString("name").equals(indexName)).collect(Collectors.toList());
                    // Fallback when nothing was produced so far: it needs at least one derived
                    // value named indexName. Then one master row is built per derive group holding
                    // a non-empty indexName value. Period, org and other dimensions come from the
                    // group's first entry, and the actual value stays empty.
                    if (collect.isEmpty()) continue;
                    for (Map.Entry<String, List<JSONObject>> dentry : deriveGroup.entrySet()) {
                        List<JSONObject> deriveIndex = dentry.getValue();
                        if (deriveIndex.isEmpty()) continue;
                        boolean b = deriveIndex.stream().anyMatch(e -> indexName.equals(e.getString("name")) && StringUtils.isNotEmpty(e.getString("value")));
                        if (!b) continue;
                        String period = deriveIndex.get(0).getString("period");
                        String orgId = deriveIndex.get(0).getString("orgId");
                        JSONObject otherDimension = deriveIndex.get(0).getJSONObject("otherDimension");
                        JSONObject org = new JSONObject();
                        org.put("id", orgId);
                        org.put("name", "");
                        JSONArray ja = new JSONArray();
                        ja.addAll(deriveIndex);
                        JSONObject cs = buildMasterObj(manageMetricId +"", number, period, changeType, org, "", otherDimension, ja, "");
                        jsonArray.add(cs);
                    }
                }
            }
        }
        return jsonArray;
    }

    /**
     * Reorders derived objects to follow the derive entries. Example: entries [B, A] and objects
     * [A, C, B] give [B, A]. C has no entry and is dropped. When names repeat, the first object
     * wins.
     */
    private static List<JSONObject> orderByEntity(List<JSONObject> collect, List<DynamicObject> deriveEntity) {
        List<JSONObject> sortCollect = new ArrayList<>(collect.size());
        Map<String, JSONObject> collectMap = collect.stream()
                .collect(Collectors.toMap(e -> e.getString("name"), e -> e, (v1, v2) -> v1));
        for (DynamicObject dynamicObject : deriveEntity) {
            String deriveindexname = dynamicObject.getString("deriveindexname");
            JSONObject jsonObject = collectMap.get(deriveindexname);
            if(Objects.nonNull(jsonObject)) sortCollect.add(jsonObject);
        }
        return sortCollect;
    }

    /**
     * Queries every fetch-type 1 derive entry with its own FAF indicator and comparison type. Each
     * result row becomes a derived object carrying value, period, org, unit data, prefixed
     * dimension keys for grouping, and the leftover dimension columns as otherDimension.
     */
    public static JSONArray queryFAFDeriveMetricInfo(boolean mulaspect, String fafSceneCode, List<DynamicObject> deriveEntity, Map<Long, Object[]> dimFilters, Set<String> dimensionNumber, JSONObject dimensionType, Long agentIndexId) {
        JSONArray deriveIndex = new JSONArray();
        List<DynamicObject> fetchIndexs = deriveEntity.stream().filter(e1 -> "1".equals(e1.getString("derive_fetchtype"))).collect(Collectors.toList());
        Map<Object, DynamicObject> deriveAnalysissceneMap = getAnalysisScene(mulaspect, fetchIndexs);
        for (DynamicObject derive : fetchIndexs) {
            String deriveIndexName = derive.getString("deriveindexname");
            String deriveIndextype = derive.getString("derive_indextype");
            JSONObject jsonObject = handleDeriveInfo(mulaspect, derive, fafSceneCode, deriveAnalysissceneMap);
            Long deriveIndexId = jsonObject.getLong("deriveIndexId");
            String deriveIndexNumber = jsonObject.getString("deriveIndexNumber");
            String deriveChartunit = jsonObject.getString("deriveChartunit");
            String deriveUnitcategory = jsonObject.getString("deriveUnitcategory");
            String deriveUnitNum = jsonObject.getString("deriveUnitNum");
            String deriveUnitName = jsonObject.getString("deriveUnitName");
            String deriveValuecategory = jsonObject.getString("deriveValuecategory");
            String comparisontype = jsonObject.getString("comparisonType");
            // The comparison code from the entry must map to a known enum, since its code is
            // passed on directly.
            FasIndexComparisonEnum comparisonTypeEnum = FasIndexComparisonEnum.getByCode(comparisontype);
            QueryFasIndexParam queryFasIndexParam =  new QueryFasIndexParam(deriveIndexId, comparisonTypeEnum.getCode(), dimFilters);
            // Passing deriveIndexNumber makes the value column "_index_<number>" whatever the
            // comparison type, which is the key read just below.
            JSONArray fafMetricInfo = queryFAFMetricInfo(agentIndexId, deriveIndexNumber, dimensionNumber, queryFasIndexParam);
            for (Object e : fafMetricInfo) {
                JSONObject metric = (JSONObject) e;
                String valueKey = "_index_" + deriveIndexNumber;
                String value = metric.getString(valueKey);
                String periodKey = dimensionType.getString("1");
                String orgKey = dimensionType.getString("0");
                //期间、组织从行中取，顺序一致
                String period = metric.getString(periodKey);
                String orgId = metric.getString(orgKey);
                JSONObject deriveObj = buildDriveObj(deriveIndexName, value, deriveIndextype, period, orgId, deriveUnitName, deriveChartunit, "", "1", deriveValuecategory, deriveIndexId+"");
                metric.remove(valueKey);
                //不确定否存在重名问题，需要重新组装维度名称
                Set<Map.Entry<String, Object>> otherEntries = metric.entrySet();
                // Prefixed copies are made before period and org are removed, so they include the
                // org and period columns. This lets the group key cover org and period as well as
                // the other dimensions.
                for (Map.Entry<String, Object> otherEntrie : otherEntries) {
                    String otherEntrieKey = otherEntrie.getKey();
                    Object otherEntrieValue = otherEntrie.getValue();
                    deriveObj.put(FAF_DIMENSION_PREFIX + otherEntrieKey, otherEntrieValue);
                }
                metric.remove(periodKey);
                metric.remove(orgKey);
                // The row object, reduced to its other dimension columns, is stored directly as
                // otherDimension.
                deriveObj.put("otherDimension", metric);

                // Values are scaled and units set only after the prefixed keys are copied, so only
                // value, chartunit, suffixunit and valueLabel change.
                handleDeriveUnit(deriveChartunit, deriveUnitcategory, deriveUnitNum, deriveUnitName, deriveObj);
                deriveIndex.add(deriveObj);
            }
        }
        return deriveIndex;
    }

    /**
     * Loads the analysis scenes of all sub-entries only in mulaspect mode, keyed by id, so
     * handleDeriveInfo can compare scene numbers. Otherwise an empty map is returned.
     */
    private static Map<Object, DynamicObject> getAnalysisScene(boolean mulaspect, List<DynamicObject> fetchIndexs) {
        Map<Object, DynamicObject> deriveAnalysissceneMap = new HashMap<>(1);
        if (mulaspect) {
            //查询业务场景
            Set<Long> analysissceneIds = new HashSet<>(1);
            for (DynamicObject v : fetchIndexs) {
                DynamicObjectCollection deriveindexsubentry = v.getDynamicObjectCollection("deriveindexsubentry");
                for (DynamicObject dv : deriveindexsubentry) {
                    List<Long> collect = dv.getDynamicObjectCollection("subderive_analysisscene").stream().map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toList());
                    analysissceneIds.addAll(collect);
                }
            }
            deriveAnalysissceneMap = BusinessDataServiceHelper.loadFromCache("iba_index_analysisscene", new QFilter("id", "in", analysissceneIds).toArray());
        }
        return deriveAnalysissceneMap;
    }

    /**
     * Returns the FAF indicator id, number, units, value category and comparison type for one
     * derive entry. In mulaspect mode they come from the first sub-entry whose scenes include one
     * numbered fafSceneCode, and with no match the defaults (id 0, empty strings) remain.
     * Otherwise they are read from the entry's own derive_ fields.
     */
    private static JSONObject handleDeriveInfo(boolean mulaspect, DynamicObject derive, String fafSceneCode, Map<Object, DynamicObject> deriveAnalysissceneMap) {
        long deriveIndexId = 0L;
        String deriveIndexNumber = "";
        String deriveIndexName = derive.getString("deriveindexname");
        String deriveIndextype = derive.getString("derive_indextype");
        String deriveChartunit = "";
        String deriveUnitcategory = "";
        String deriveUnitNum = "";
        String deriveUnitName = "";
        String deriveValuecategory = "";
        String comparisonType = "";
        if (mulaspect) {
            DynamicObjectCollection deriveindexsubentry = derive.getDynamicObjectCollection("deriveindexsubentry");
            for (DynamicObject indexs : deriveindexsubentry) {
                // Every scene id on a sub-entry is expected in the map loaded by getAnalysisScene,
                // since the lookup result is used without a null check.
                List<DynamicObject> realIndex = indexs.getDynamicObjectCollection("subderive_analysisscene").stream().filter(e -> fafSceneCode.equals(deriveAnalysissceneMap.get(e.getLong("fbasedataid_id")).getString("number"))).collect(Collectors.toList());
                if (realIndex.isEmpty()) continue;
                deriveIndexId = indexs.getLong("subderive_fasindex.id");
                deriveIndexNumber = indexs.getString("subderive_fasindex.number");
                deriveChartunit = indexs.getString("subderive_chartunit");
                deriveUnitcategory = indexs.getString("subderive_fasindex.unitcategory");
                deriveUnitNum = indexs.getString("subderive_fasindex.unit.number");
                deriveUnitName = indexs.getString("subderive_fasindex.unit.name");
                deriveValuecategory = indexs.getString("subderive_fasindex.valuecategory");
                comparisonType = indexs.getString("sub_comparisontype");
                logger.info("<cwzdfx>--查询财务分析基础服务，多口径查询{} {}", deriveIndexId, deriveIndexNumber);
                break;
            }
        } else {
            //faf指标查询
            deriveIndexId = derive.getLong("derive_fasindex.id");
            deriveIndexNumber = derive.getString("derive_fasindex.number");
            deriveChartunit = derive.getString("derive_chartunit");
            deriveUnitcategory = derive.getString("derive_fasindex.unitcategory");
            deriveUnitNum = derive.getString("derive_fasindex.unit.number");
            deriveUnitName = derive.getString("derive_fasindex.unit.name");
            deriveValuecategory = derive.getString("derive_fasindex.valuecategory");
            comparisonType = derive.getString("comparisontype");
        }
        JSONObject result = new JSONObject();
        result.put("deriveIndexId", deriveIndexId);
        result.put("deriveIndexNumber", deriveIndexNumber);
        result.put("deriveIndexName", deriveIndexName);
        result.put("deriveIndextype", deriveIndextype);
        result.put("deriveChartunit", deriveChartunit);
        result.put("deriveUnitcategory", deriveUnitcategory);
        result.put("deriveUnitNum", deriveUnitNum);
        result.put("deriveUnitName", deriveUnitName);
        result.put("deriveValuecategory", deriveValuecategory);
        result.put("comparisonType", comparisonType);
        return result;
    }

    /**
     * Builds a derived-value object with fixed keys. manageId holds the FAF indicator id as a
     * string, and error is always stored, even when empty.
     */
    private static JSONObject buildDriveObj(String name, String value, String deriveIndextype, String period, String orgId, String suffixunit, String chartunit, String error, String fetchtype, String valueCategory, String deriveIndexId) {
        JSONObject deriveObj = new JSONObject();
        deriveObj.put("name", name);
        deriveObj.put("value", value);
        deriveObj.put("deriveIndextype", deriveIndextype);
        deriveObj.put("period", period);
        deriveObj.put("orgId", orgId);
        deriveObj.put("suffixunit", suffixunit);
        deriveObj.put("chartunit", chartunit);
        deriveObj.put("fetchtype", fetchtype);
        deriveObj.put("valueCategory", valueCategory);
        deriveObj.put("error", error);
        deriveObj.put("manageId", deriveIndexId);
        return deriveObj;
    }


    /**
     * Runs the FAF query and returns one object per result row, with the value under
     * "_index_<number>" and one key per dimension number. Any exception becomes a single object
     * holding only the error message. Rows added before the failure stay ahead of it.
     */
    public static JSONArray queryFAFMetricInfo(Long agentIndexId, String fasIndexNumber, Set<String> dimensionNumber, QueryFasIndexParam param) {
        JSONArray jsonArray = new JSONArray();
        try (DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndexId, param)) {
            FasIndexComparisonEnum fasIndexComparisonEnum = FasIndexComparisonEnum.getByCode(param.getComparisonType());
            String fasindexField = "_index_" + fasIndexNumber;
            String field = "_index_" + fasIndexNumber;
            // For C_00 the plain indicator column is read; for any other comparison the enum's
            // field name is read instead. The output key stays the same either way.
            if (!Objects.equals(FasIndexComparisonEnum.C_00, fasIndexComparisonEnum)){
                field = fasIndexComparisonEnum.getFieldName();
            }

            for (Row row : dataSet) {
                String actualValue = "";
                BigDecimal rate = row.getBigDecimal(field);
                // A null value is stored as an empty string, so callers never see null values.
                if (!Objects.isNull(rate)) {
                    actualValue = rate.toPlainString();
                }
                JSONObject obj = new JSONObject();
                obj.put(fasindexField, actualValue);
                dimensionNumber.forEach(dimension -> obj.put(dimension, row.getString(dimension)));
                jsonArray.add(obj);
            }
        } catch (Exception e) {
            String str= e.getMessage();
            JSONObject obj = new JSONObject();
            obj.put("error", str);
            jsonArray.add(obj);
        }
        return jsonArray;
    }

    /**
     * Builds the FAF filter map from dimension id to allowed values, and fills dimensionNumber and
     * metricDimensionType as outputs. The org dimension gets the org id, or an empty array when it
     * is a statistic dimension. The period dimension gets every period. Other dimensions get their
     * chosen value. Statistic and composition dimensions not yet present get an empty array.
     */
    public static Map<Long, Object[]> buildFAFDimensionParam(DynamicObject metric, Long orgId, Set<String> periods, JSONArray statisticsDimension, JSONObject otherDimensions, Set<String> dimensionNumber, JSONObject metricDimensionType, String dimension_composition) {
        DynamicObjectCollection dimension = metric.getDynamicObjectCollection("dimentry");
        DynamicObject orgDy = dimension.stream().filter(v -> "0".equals(v.getString("dimnesstype"))).findFirst().get();
        DynamicObject periodDy = dimension.stream().filter(v -> "1".equals(v.getString("dimnesstype"))).findFirst().get();
        // The metric needs type 0 and type 1 entries, since get() throws without them. Every other
        // type counts as an additional dimension.
        List<DynamicObject> otherDimensionList = dimension.stream().filter(v -> !"0".equals(v.getString("dimnesstype")) && !"1".equals(v.getString("dimnesstype"))).collect(Collectors.toList());
        Map<Long, Object[]> dimFilter = new HashMap<>();
        if (orgDy != null) {
            String number = orgDy.getString("dimension.number");
            dimensionNumber.add(number);
            metricDimensionType.put("0", number);
            if (statisticsDimension.contains(number)) {
                dimFilter.put(orgDy.getLong("dimension.id"), new Object[]{});
            } else {
                dimFilter.put(orgDy.getLong("dimension.id"), new Object[]{orgId});
            }
        }
        if (periodDy != null) {
            String number = periodDy.getString("dimension.number");
            dimensionNumber.add(number);
            metricDimensionType.put("1", number);
            dimFilter.put(periodDy.getLong("dimension.id"), periods.toArray());
        }
        for(int i = 0; i < otherDimensionList.size(); i++) {
            DynamicObject dy = otherDimensionList.get(i);
            String number = dy.getString("dimension.number");
            // A dimension absent from the request's map is left out entirely, so its column is not
            // read back either.
            if (!otherDimensions.containsKey(number)){
                continue;
            }
            dimensionNumber.add(number);
            String value = otherDimensions.getString(number);
            // The column is still read when the chosen value is empty, but no filter value is set
            // for it.
            if (StringUtils.isNotEmpty(value)) {
                dimFilter.put(dy.getLong("dimension.id"), new Object[]{value});
            }
        }
        // Example: statistic ["D1"] with D1 not in the request map adds D1 with an empty array,
        // and its column is read. A D1 that already has a value keeps that value.
        List<DynamicObject> collect = otherDimensionList.stream().filter(e -> statisticsDimension.contains(e.getString("dimension.number"))).collect(Collectors.toList());
        collect.forEach(e -> {
            long did1 = e.getLong("dimension.id");
            if (!dimFilter.containsKey(did1)) {
                dimensionNumber.add(e.getString("dimension.number"));
                dimFilter.put(did1, new Object[]{});
            }
        });
        List<DynamicObject> compositionData = otherDimensionList.stream().filter(e -> e.getString("dimension.number").equals(dimension_composition)).collect(Collectors.toList());
        if (compositionData.size() > 0) {
            DynamicObject composition = compositionData.get(0);
            long did = composition.getLong("dimension.id");
            if (!dimFilter.containsKey(did)) {
                dimensionNumber.add(composition.getString("dimension.number"));
                dimFilter.put(did, new Object[]{});
            }
        }
        return dimFilter;
    }

    /**
     * Builds one trace request per period in combineIds. Its filters are keyed by dimension number
     * and hold the org id, the period id and each non-empty other-dimension value as a long. It
     * returns {periodId: {type: tree, type+"bloodChart": treeData}} for every analysis type that
     * succeeded.
     */
    private static JSONObject buildIndexTraceParams(List<DynamicObject> otherDimensionList, DynamicObject periodDy,
                                                    DynamicObject orgDy, List<String> analyzeTypes,
                                                    JSONArray combineIds, Long manageMetricId, Long agentIndexId,
                                                    Long orgId, JSONObject otherDimensions) {
        JSONObject jsonObject = new JSONObject();
        for (Object period : combineIds) {
            Map<String, Object[]> dimFilter = new HashMap<>();
            String orgDimensionNumber = orgDy.getString("dimension.number");
            dimFilter.put(orgDimensionNumber, new Object[]{orgId});
            String periodDimensionNumber = periodDy.getString("dimension.number");
            dimFilter.put(periodDimensionNumber, new Object[]{Long.parseLong(period.toString())});
            for (DynamicObject dy : otherDimensionList) {
                String number = dy.getString("dimension.number");
                if (!otherDimensions.containsKey(number)) {
                    continue;
                }
                String value = otherDimensions.getString(number);
                if (StringUtils.isNotEmpty(value)) {
                    // Other-dimension values must be numeric here, unlike in
                    // buildFAFDimensionParam, which passes them as strings.
                    dimFilter.put(dy.getString("dimension.number"), new Object[]{Long.parseLong(value)});
                }
            }
            // 构建指标血缘参数
            QueryIndexBaseParam queryIndexBaseParam = new QueryIndexBaseParam(agentIndexId, manageMetricId, orgDimensionNumber, periodDimensionNumber, dimFilter);
            // 调用指标血缘查询
            logger.info("wf_cwzdfx buildIndexTraceParams getIndexBlood param：{}", queryIndexBaseParam.toString());
            JSONObject resultObj = new JSONObject();
            for (String analyzeType : analyzeTypes) {
                JSONObject indexBlood;
                try {
                    // Each analysis type is queried alone, so one failing type is logged and
                    // skipped without losing the others.
                    indexBlood = IndexTraceHelper.getIndexBlood(queryIndexBaseParam, Collections.singletonList(analyzeType), SearchMode.ACCURATE);
                } catch (Exception e) {
                    logger.error("wf_cwzdfx buildIndexTraceParams getIndexBlood error：{}", e.getMessage());
                    continue;
                }

                logger.info("wf_cwzdfx buildIndexTraceParams getIndexBlood result：{}", indexBlood);

                JSONArray tree = indexBlood.getJSONArray("tree");
                JSONArray indexes = indexBlood.getJSONArray("indexes");
                JSONObject treeData = indexBlood.getJSONObject("treeData");
                //tree和indexes匹配取值
                setValueToTree(tree, indexes);
                resultObj.put(analyzeType, tree);
                resultObj.put(analyzeType + "bloodChart", treeData);
            }
            jsonObject.put(period.toString(), resultObj);
        }
        logger.info("wf_cwzdfx buildIndexTraceParams result：{}", jsonObject);
        return jsonObject;
    }

    /**
     * Copies the value, unit, year-on-year and period-on-period values and commentType from
     * indexes onto matching tree nodes by id, recursing through children. Missing fields become
     * empty strings, and nodes with no matching index get commentType "".
     */
    public static void setValueToTree(JSONArray tree, JSONArray indexes) {
        Map<String, Map<String, String>> map = new HashMap<>(1);
        Map<String, String> commentMap = new HashMap<>(1);
        for (int i = 0; i < indexes.size(); i++) {
            JSONObject jsonObject = indexes.getJSONObject(i);
            if (Objects.isNull(jsonObject)) continue;
            String indexId = jsonObject.getString("id");
            JSONObject original = jsonObject.getJSONObject("original");
            JSONArray other = Optional.ofNullable(jsonObject.getJSONArray("other")).orElseGet(() -> new JSONArray());
            // Each entry of indexes must carry an original object.
            String value = original.getString("value");
            String unit = original.getString("unit");
            String yoy = "";
            String qoq = "";
            String yoyUnit = "";
            String qoqUnit = "";
            for (int j = 0; j < other.size(); j++) {
                JSONObject obj = other.getJSONObject(j);
                String name = obj.getString("name");
                String val = obj.getString("value");
                // Position decides the meaning: the first other entry is taken as year-on-year and
                // the second as period-on-period. Later entries are ignored and names are not
                // checked.
                if (j == 0) {
                    yoy = val;
                    yoyUnit = obj.getString("unit");
                }
                if (j == 1) {
                    qoq = val;
                    qoqUnit = obj.getString("unit");
                }
            }
            Map<String, String> values = new HashMap<>(1);
            values.put("value", value == null ? "" : value);
            values.put("yoy", yoy == null ? "" : yoy);
            values.put("qoq", qoq == null ? "" : qoq);
            values.put("unit", unit == null ? "" : unit);
            values.put("yoyUnit", yoyUnit == null ? "" : yoyUnit);
            values.put("qoqUnit", qoqUnit == null ? "" : qoqUnit);
            map.put(indexId, values);
            // An index without commentType gets the NODEFINE code, unlike a node with no index at
            // all, which gets "".
            String commentType = Optional.ofNullable(jsonObject.getString("commentType")).orElseGet(() -> EvaluationTypeEnum.NODEFINE.getCode());
            commentMap.put(indexId, commentType);
        }
        for (int i = 0; i < tree.size(); i++) {
            JSONObject jsonObject = tree.getJSONObject(i);
            String indexId = jsonObject.getString("id");
            Map<String, String> flatValue = map.get(indexId);
            if (Objects.nonNull(flatValue) && flatValue.size() > 0) {
                // putAll overwrites node keys of the same name, such as value or unit, with the
                // flattened index values.
                jsonObject.putAll(flatValue);
            }
            String commentType = commentMap.get(indexId);
            if (Objects.isNull(commentType)) {
                commentType = "";
            }
            jsonObject.put("commentType", commentType);
            JSONArray children = jsonObject.getJSONArray("children");
            setChildValue(children, map, commentMap);
        }

    }

    /**
     * Applies the same merge to every child at any depth. Null or empty child arrays end the
     * recursion.
     */
    private static void setChildValue(JSONArray children, Map<String, Map<String, String>> map, Map<String, String> commentMap) {
        if (children == null || children.size() == 0) {
            return;
        }
        for (int k = 0; k < children.size(); k++) {
            JSONObject jsonObject = children.getJSONObject(k);
            String indexId = jsonObject.getString("id");
            Map<String, String> flatValue = map.get(indexId);
            if (Objects.nonNull(flatValue) && flatValue.size() > 0) {
                jsonObject.putAll(flatValue);
            }
            String commentType = commentMap.get(indexId);
            if (Objects.isNull(commentType)) {
                commentType = "";
            }
            jsonObject.put("commentType", commentType);
            JSONArray children1 = jsonObject.getJSONArray("children");
            if (children1 != null && children1.size() > 0) {
                setChildValue(children1, map, commentMap);
            }
        }
    }

    /**
     * Returns null unless tracing applies. The analysis type must be composition, with subtype 0
     * or 2, or comprehensive, and its iba_agent_anatype record must have asso_anatype "1". At most
     * one statistic dimension is allowed, and it must be the period dimension. Comprehensive also
     * traces composition.
     */
    private static JSONObject getIndexTraceValues(JSONArray combineIds, String fafSceneCode, boolean mulaspect, String indexName,
                                                  Long manageMetricId, DynamicObject metric, Long orgId, JSONObject statistic, JSONObject otherDimensions) {
        // 判断当前场景
        JSONObject jsonObject;
        String analysis_type = statistic.getString("analysis_type");
        if (StringUtils.isEmpty(analysis_type)) {
            logger.info("wf_cwzdfx getIndexTraceValues 不支持该分析类型：{}", analysis_type);
            return null;
        }
        if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type) || AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type)) {
            if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type)) {
                String composition_subtype = statistic.getString("composition_analysis_subtype");
                // && binds tighter than ||, so this rejects an empty subtype or any subtype other
                // than 0 and 2.
                if (StringUtils.isEmpty(composition_subtype) || !"0".equals(composition_subtype) && !"2".equals(composition_subtype)) {
                    logger.info("wf_cwzdfx getIndexTraceValues 不支持该构成分析子类型：{}", composition_subtype);
                    return null;
                }
            }

            // 判断是否需要血缘分析
            QFilter qFilter = new QFilter("number", "=", analysis_type);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("iba_agent_anatype", qFilter.toArray());
            if (dynamicObject == null || !"1".equals(dynamicObject.getString("asso_anatype"))) {
                logger.info("wf_cwzdfx getIndexTraceValues 不支持该分析类型：{}", analysis_type);
                return null;
            }
        } else {
            logger.info("wf_cwzdfx getIndexTraceValues 不支持该分析类型：{}", analysis_type);
            return null;
        }
        List<String> analyzeTypes = new ArrayList<>(2);
        analyzeTypes.add(analysis_type);
        if (AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type)) {
            // 添加构成分析
            analyzeTypes.add(AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue());
        }
        DynamicObjectCollection dimension = metric.getDynamicObjectCollection("dimentry");
        DynamicObject orgDy = dimension.stream().filter(v -> "0".equals(v.getString("dimnesstype"))).findFirst().get();
        DynamicObject periodDy = dimension.stream().filter(v -> "1".equals(v.getString("dimnesstype"))).findFirst().get();
        // 维度期间 必须取值期间
        String periodNumber = periodDy.getString("dimension.number");
        List<DynamicObject> otherDimensionList = dimension.stream().filter(v -> !"0".equals(v.getString("dimnesstype")) && !"1".equals(v.getString("dimnesstype"))).collect(Collectors.toList());
        JSONArray statisticsDimension = statistic.getJSONArray("statistics_dimension");
        if (statisticsDimension == null) {
            statisticsDimension = new JSONArray();
        }
        // Example: statistic ["P"] passes only when P is the metric's period dimension number; two
        // entries always return null.
        if (statisticsDimension.size() > 1) {
            // 不支持多个统计维度
            logger.info("wf_cwzdfx getIndexTraceValues 不支持多个统计维度：{}", statisticsDimension);
            return null;
        }else if(statisticsDimension.size() == 1){
            // 判断是否为时间维度
            String dimensionNumber = statisticsDimension.getString(0);
            if (!periodNumber.equals(dimensionNumber)) {
                // 不支持非期间的统计维度
                logger.info("wf_cwzdfx getIndexTraceValues 不支持非期间的统计维度：{}", statisticsDimension);
                return null;
            }
        }

        String name = metric.getString("name");
        // An empty indexName or one equal to the metric name traces the managing indicator.
        // Otherwise the FAF indicator of the fetch-type 1 derive entry with that name is traced,
        // and if none matches, the managing id stays.
        boolean isMaster = StringUtils.isEmpty(indexName) || name.equals(indexName);
        if (!isMaster){
            // 查询当前辅助指标的取数指标
            DynamicObjectCollection deriveEntity = metric.getDynamicObjectCollection("entryentity");
            List<DynamicObject> fetchIndexs = deriveEntity.stream().filter(e -> "1".equals(e.getString("derive_fetchtype"))).collect(Collectors.toList());
            Map<Object, DynamicObject> deriveAnalysissceneMap = getAnalysisScene(mulaspect, fetchIndexs);
            for (DynamicObject derive : fetchIndexs) {
                String deriveIndexName = derive.getString("deriveindexname");
                if (!deriveIndexName.equals(indexName)) {
                    continue;
                }
                jsonObject = handleDeriveInfo(mulaspect, derive, fafSceneCode, deriveAnalysissceneMap);
                manageMetricId = jsonObject.getLong("deriveIndexId");
                break;
            }
        }
        JSONObject indexTraceParams = buildIndexTraceParams(otherDimensionList, periodDy, orgDy, analyzeTypes,
                combineIds, manageMetricId, metric.getLong("id"), orgId, otherDimensions);
        return indexTraceParams;
    }

    /**
     * Builds one row object. The org id is converted to a long and the name is copied. error is
     * stored only when non-empty, because buildFAFdDto treats the mere presence of the key as an
     * error.
     */
    private static JSONObject buildMasterObj(String manageId, String number, String periodId, String changeType, JSONObject orgInfo, String value, JSONObject otherDimensions, JSONArray deriveList, String error) {
        JSONObject masterMetric = new JSONObject();
        masterMetric.put("manageId", manageId);
        masterMetric.put("indexNumber", number);
        masterMetric.put("period", periodId);
        masterMetric.put("changeType", changeType);
        masterMetric.put("orgnazition", orgInfo.getLong("id"));
        masterMetric.put("orgnazitionName", orgInfo.getString("name"));
        masterMetric.put("actualValue", value);
        masterMetric.put("otherDimension", otherDimensions);
        masterMetric.put("deriveIndex", deriveList);
        if (StringUtils.isNotEmpty(error)){
            masterMetric.put("error", error);
        }
        return masterMetric;
    }

    /**
     * Adjusts a derived object's value and units in place. Percent values go through NumberUtils
     * and chartunit is cleared. Other chart units with a divisor strip "%" and divide to 10
     * decimals, HALF_UP; for a divisor of 1000, "2500" becomes "2.5000000000". Then suffixunit and
     * valueLabel are set.
     */
    private static void handleDeriveUnit(String chartunit, String unitcategory, String unitnumber, String unitname, JSONObject obj) {
        if (ChartUnitEnum.PERCENT.getValue().equals(chartunit)) {
            obj.put("chartunit", "");
            String value = obj.getString("value");
            obj.put("value", NumberUtils.processPercentageValue(value));
        } else {
            ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
            if (ChartUnitEnum.NOTHING != chartUnitEnum) {
                String value = obj.getString("value");
                if (!kd.bos.orm.util.StringUtils.isEmpty(value)) {
                    String s = new BigDecimal(value.replace("%", ""))
                            .divide(chartUnitEnum.getDivide(), 10, RoundingMode.HALF_UP).toPlainString();
                    obj.put("value", s);
                }

            }
        }
        obj.put("suffixunit", unitname);
        obj.put("valueLabel", UnitCategoryEnum.getName(unitcategory));
        // Amount-category values in the CNY unit get a localized suffix in place of the unit name.
        if (UnitCategoryEnum.AMOUNT.getCode().equals(unitcategory) && "CNY".equals(unitnumber)) {
            String suffixName = ResManager.loadKDString("元", "IndexQueryUtil_27", "macc-iba-business", new Object[0]);
            obj.put("suffixunit", suffixName);
        }
    }

    /**
     * Resolves industry and listed-company context for an org id. If the id is not a bos_org, a
     * listed company with that id is used. If it is, an enabled listed company linked through
     * bosorg is used, with realnum from config. Otherwise realnum is "2" and the industry comes
     * from config.
     */
    public static JSONObject getQueryParamInfo(Long orgId) {

        String realnum = "1"; //1计算口径实际值，2取数指标
        Boolean isOrgCompany = true;
        String industryId = "";
        String industryNumber = "";
        String industryName = "";
        String companyId = "";
        Boolean hasIndustry = true;
        DynamicObject targetCompany = QueryServiceHelper.queryOne("bos_org", "number", new QFilter("id", "=", orgId).toArray());
        if (Objects.isNull(targetCompany)) {
            // The org is not a bos_org record. Only here can isOrgCompany be false; a
            // listed-company id gets orgStatistic "1" and an unknown id gets "0".
            isOrgCompany = false;
            targetCompany = QueryServiceHelper.queryOne(FAF_LISTED_COMPANY, "id,number,industry_number,industry_name", new QFilter("id", "=", orgId).toArray());
            // Unknown id: every industry field stays empty, hasIndustry is false and
            // realnum stays "1".
            if (targetCompany == null) {
                // 未获取到行业和上市公司，结束流程
                return buildQueryParam(false, industryId, industryNumber, industryName, realnum,
                        false, companyId, "0");
            }
            industryNumber = targetCompany.getString("industry_number");
            companyId = targetCompany.getString("id");
            industryName = targetCompany.getString("industry_name");
            // The listed company's industry number must match a record in the industry entity,
            // since queryOne's result is read directly.
            industryId = QueryServiceHelper.queryOne(FAF_SYWG_INDUSTRY, "id", new QFilter("number", "=", industryNumber).toArray()).getString("id");
            realnum = "1";
            return buildQueryParam(isOrgCompany, industryId, industryNumber, industryName, realnum, hasIndustry, companyId, "1");
        }
        Map<String, String> configParams = IndexQueryUtil.indexConfigQuery(orgId);
        DynamicObject mappingListed = null;
        QFilter[] qFilters = {new QFilter("bosorg", "=", orgId), new QFilter("enable", "=", "1")};
        mappingListed = QueryServiceHelper.queryOne(FAF_LISTED_COMPANY, "id,number,industry_number,industry_name", qFilters);
        if (mappingListed != null) {
            companyId = mappingListed.getString("id");
            industryNumber = mappingListed.getString("industry_number");
            industryName = mappingListed.getString("industry_name");
            industryId = QueryServiceHelper.queryOne(FAF_SYWG_INDUSTRY, "id", new QFilter("number", "=", industryNumber).toArray()).getString("id");
            //TODO 包含行业和上市公司
            realnum = configParams.get("realnum");
            return buildQueryParam(isOrgCompany, industryId, industryNumber, industryName, realnum, hasIndustry, companyId, "1");
        }
        //未通过映射查询，获取行业数据
        realnum = "2";
        industryNumber = configParams.getOrDefault("industryNumber", "");
        industryName = configParams.getOrDefault("industryName", "");
        industryId = configParams.getOrDefault("industryId", "");
        // This path and an unknown org id can report hasIndustry false, which turns off peer and
        // report queries in metricQuery.
        if (StringUtils.isEmpty(industryId)){
            hasIndustry = false;
        }
        return buildQueryParam(isOrgCompany, industryId, industryNumber, industryName, realnum, hasIndustry, companyId, "1");
    }

    /**
     * Packs the resolved values under the keys that metricQuery reads back.
     */
    public static JSONObject buildQueryParam(Boolean isOrgCompany, String industryId, String industryNumber, String industryName, String realnum, Boolean hasIndustry, String companyId, String orgStatistic) {
        JSONObject queryParam = new JSONObject();
        queryParam.put("isOrgCompany", isOrgCompany);
        queryParam.put("industryId", industryId);
        queryParam.put("industryNumber", industryNumber);
        queryParam.put("industryName", industryName);
        queryParam.put("realnum", realnum);
        queryParam.put("hasIndustry", hasIndustry);
        queryParam.put("companyId", companyId);
        queryParam.put("orgStatistic", orgStatistic);
        return queryParam;
    }


    /**
     * 查询行业数据
     *
     * @param otherDimensionMap 维度对象
     * @param cpMap             变动类型对应期间
     * @param industryId        行业id
     * @param bosorgId          组织id
     * @param companyId         上市公司id
     * @param statistic         统计维度组成
     */
    private static List<IndexExcelDTO> queryIndustry(JSONObject otherDimensionMap, String industryNumber,
                                                     Map<String, List<String>> cpMap, List<String> indexNumbers, String industryId, Long bosorgId, String companyId, JSONObject statistic) {
        // Returns listed-company peer values in the org's industry. Queries with a statistic
        // dimension, a composition dimension or any other-dimension filter get an empty list,
        // since peer data has no such breakdown. Peers must be enabled and not linked to this org
        // or equal to companyId.
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计", "IndexQueryUtil_24", "macc-iba-business", new Object[0]));
        stopWatch.start();
        JSONArray jsonArray = statistic.getJSONArray("statistics_dimension");
        if (jsonArray.size() > 0) {
            return Collections.emptyList();
        }
        if (!StringUtils.isEmpty(statistic.getString("dimension_composition"))) {
            return Collections.emptyList();
        }
        if (!otherDimensionMap.isEmpty()) {
            return Collections.emptyList();
        }
        List<QFilter> qFilters = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(industryNumber)) {
            qFilters.add(new QFilter("industry_number", "=", industryNumber));
        }
        qFilters.add(new QFilter("enable", "=", "1"));
        if (bosorgId != null) {
            qFilters.add(new QFilter("bosorg", "!=", bosorgId));
        }
        if (StringUtils.isNotEmpty(companyId)) {
            qFilters.add(new QFilter("id", "!=", Long.parseLong(companyId)));
        }
        DynamicObjectCollection listedCompanyDy = QueryServiceHelper.query(FAF_LISTED_COMPANY, "id,name,number", qFilters.toArray(new QFilter[qFilters.size()]));
        // industryId must be numeric here.
        List<IndexExcelDTO> excelDTOS = queryIndustryIndex(cpMap, indexNumbers, listedCompanyDy, Long.parseLong(industryId));
        logger.info("<cwzdfx>--查询行业数据耗时统计：{}", stopWatch);
        logger.info("<cwzdfx>--行业数据取实际值{}条数据", excelDTOS.size());
        return excelDTOS;
    }

    /**
     * Translates the requested periods into the periods used by synced industry data, then builds
     * one filter per change type and joins them with OR. The query result is matched back to the
     * requested periods through periodMap.
     */
    private static List<IndexExcelDTO> queryIndustryIndex(Map<String, List<String>> baseCpMap,
                                                          List<String> indexNumbers, DynamicObjectCollection listedCompanyDy, Long industryId) {
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计", "IndexQueryUtil_24", "macc-iba-business", new Object[0]));
        stopWatch.start();

        List<String> periods = new ArrayList<>(1);
        Map<String, List<String>> periodChangeMap = new HashMap<>(1);
        Set<Map.Entry<String, List<String>>> entries = baseCpMap.entrySet();
        // Inverts the change-type map into period id to change types, because one period can
        // appear under several types.
        for (Map.Entry<String, List<String>> entry : entries) {
            String change = entry.getKey();
            List<String> values = entry.getValue();
            for (int i = 0; i < values.size(); i++) {
                periodChangeMap.computeIfAbsent(values.get(i), v -> new ArrayList<>())
                        .add(change);

            }
            periods.addAll(values);
        }
        //查询期间
        List<Long> collect = periods.stream().map(Long::parseLong).collect(Collectors.toList());
        DynamicObjectCollection loadObjs = QueryServiceHelper.query("iba_analysisperiod", "id,enddate", new QFilter("id", "in", collect).toArray());
        Map<String, String> periodMap = new HashMap<>(8);
        Map<String, List<String>> stuperiodMap = new HashMap<>(8);
        for (DynamicObject periodObj : loadObjs) {
            String cid = periodObj.getString("id");
            Date enddate = periodObj.getDate("enddate");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = sdf.format(enddate);
            // The end date is formatted as yyyy-MM-dd; its first seven characters without the dash
            // give an int of the form yyyyMM, and the analysis period with that ymonth is the
            // industry-side period.
            Integer ymonth = Integer.parseInt(formattedDate.substring(0, 7).replaceAll("-", ""));
            DynamicObject load = BusinessDataServiceHelper.loadSingleFromCache("iba_analysisperiod", "id", new QFilter("ymonth", "=", ymonth).toArray());
            if (null != load) {
                long id = load.getLong("id");
                if (!CollectionUtils.isEmpty(periodChangeMap.get(cid))) {
                    periodChangeMap.get(cid).forEach(changeType -> {
                        stuperiodMap.computeIfAbsent(changeType, v -> new ArrayList<>())
                                .add(id + "");
                        // Example: requested period 500 matching industry period 800 under type T
                        // stores "800_T" to "500", so queryDataNew can put row period 800 back to
                        // 500.
                        periodMap.put(id + "_" + changeType, periodObj.getLong("id") + "");
                    });
                }
            }
        }
        logger.info("<cwzdfx>--查询期间变动类型数据:{}", JSON.toJSONString(stuperiodMap));
        logger.info("<cwzdfx>--期间对应关系:{}", JSON.toJSONString(periodMap));
        logger.info("<cwzdfx>--查询行业期间澄清期间数据组装:{}", stopWatch);
        stopWatch.reset();
        stopWatch.start();
        Map<Long, String> listedCompanyMap = listedCompanyDy.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("name")));
        Map<Long, String> listedCompanyNumMap = listedCompanyDy.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("number")));

        Set<Map.Entry<String, List<String>>> centries = stuperiodMap.entrySet();

        QFilter qfilter = null;
        int index = 1;
        for (Map.Entry<String, List<String>> entry : centries) {
            String changeType = entry.getKey();
            List<String> values = entry.getValue();
            // The three granularities cover only this year (Y) and this quarter (Q); every other
            // change type becomes M.
            String industryChangeType = VariationTypeEnum.THIS_YEAR.getValue().equals(changeType) ? "Y"
                    : VariationTypeEnum.THIS_QUARTER.getValue().equals(changeType) ? "Q" : "M";
            Set<Long> collect1 = values.stream().map(Long::parseLong).collect(Collectors.toSet());
            QFilter filter = new QFilter("granularity", "=", industryChangeType).and("period", "in", collect1);
            if (indexNumbers.size() > 0) {
                filter.and("index_number", "in", indexNumbers);
            }
            if (industryId != 0) {
                filter.and("sw_industry", "=", industryId);
            }
            Set<Long> ids = listedCompanyDy.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(ids)) {
                filter.and("listed_company", "in", ids);
            }
            // The first filter becomes the base and every later one is joined with OR. index never
            // exceeds the entry count inside the loop.
            if (index == 1) {
                qfilter = filter;
            } else if (index <= centries.size()) {
                qfilter = qfilter.or(filter);
            }
            index++;
        }
        // No requested period resolved to an industry period, so nothing is queried.
        if (Objects.isNull(qfilter)) {
            return Collections.emptyList();
        }
        logger.info("<cwzdfx>--qfilter:{}", qfilter);
        List<IndexExcelDTO> excelDTOS = queryDataNew(periodMap, listedCompanyNumMap, listedCompanyMap, qfilter);
        logger.info("<cwzdfx>--查询行业dataset:{}", stopWatch);
        return excelDTOS;
    }
    /**
     * Reads synced industry values for the filter and keeps one DTO per indicator, industry
     * period, listed company, change type and industry. When the key repeats, the row with the
     * latest modifytime wins. The org of each DTO is the listed company id, and the period is the
     * requested period.
     */
    private static List<IndexExcelDTO> queryDataNew(Map<String, String> periodMap, Map<Long, String> listedCompanyNumMap, Map<Long, String> listedCompanyMap, QFilter filter) {

        List<IndexExcelDTO> excelDTOS = new ArrayList<>(10);
        Map<String, IndexExcelDTO> industryDataMap = new HashMap<>(8);
        Map<String, Date> industryDataDateMap = new HashMap<>(8);
        String selectFields = "id,period,index_number,listed_company,index_value,sw_industry,granularity,modifytime";
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("行业数查询", "IndexQueryUtil_25", "macc-iba-business", new Object[0]));
        stopWatch.start();
        try (DataSet dataSet = ORM.create().queryDataSet("IndexQueryUtil.queryIndustryIndex", "iba_ind_sync_data", selectFields, filter.toArray())) {
            for (Row item : dataSet) {
                String indexNumber = item.getString("index_number");
                Long swIndustryId = item.getLong("sw_industry");
                Date fmodifytime = item.getDate("modifytime");
                String industryPeriod = item.getLong("period") + "";
                String fchangeType = item.getString("granularity");
                // Granularity is mapped back to a change type the same way it was chosen: Y to
                // this year, Q to this quarter, anything else to this month.
                String changeType = "Y".equals(fchangeType) ? VariationTypeEnum.THIS_YEAR.getValue()
                        : "Q".equals(fchangeType) ? VariationTypeEnum.THIS_QUARTER.getValue() : VariationTypeEnum.THIS_MONTH.getValue();
                // The period is null when the industry period and change type pair was not
                // registered in queryIndustryIndex.
                String period = periodMap.get(industryPeriod + "_" + changeType);
                String listedCompanyNum = listedCompanyNumMap.get(item.getLong("listed_company"));
                String listedCompany = listedCompanyMap.get(item.getLong("listed_company"));
                String currentPeriod = item.getString("index_value");
                String key = indexNumber + industryPeriod + item.getLong("listed_company") + changeType + swIndustryId;
                if (industryDataMap.containsKey(key)) {
                    Date date = industryDataDateMap.get(key);
                    // Only a strictly later modifytime replaces the kept DTO; an equal or older
                    // one is ignored.
                    if (date.compareTo(fmodifytime) < 0) {
                        industryDataDateMap.put(key, fmodifytime);
                        IndexExcelDTO dto = new IndexExcelDTO();
                        dto.setIndex(indexNumber);
                        dto.setPeriod(period);
                        dto.setChangeType(changeType);
                        dto.setOrgnazition(item.getString("listed_company"));
                        dto.setOrgnazitionName(listedCompany);
                        dto.setActualValue(currentPeriod);
                        industryDataMap.put(key, dto);
                    }
                } else {
                    industryDataDateMap.put(key, fmodifytime);
                    IndexExcelDTO dto = new IndexExcelDTO();
                    dto.setIndex(indexNumber);
                    dto.setPeriod(period);
                    dto.setChangeType(changeType);
                    dto.setOrgnazition(item.getString("listed_company"));
                    dto.setOrgnazitionName(listedCompany);
                    dto.setActualValue(currentPeriod);
                    industryDataMap.put(key, dto);
                }
            }
        }
        // Rows come out in HashMap order, not in query order.
        excelDTOS.addAll(industryDataMap.values());
        logger.info("queryDataNew 耗时：{}", stopWatch);
        stopWatch.reset();
        logger.info("queryDataNew 总耗时：{}", stopWatch);
        return excelDTOS;
    }
}
