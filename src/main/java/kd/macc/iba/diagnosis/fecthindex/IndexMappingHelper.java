/*
 * Maps financial-warning index numbers to their configured target numbers, and fetches industry
 * report values for other listed companies. getMapping reads every enabled mapping configuration
 * into a direct index mapping plus year and quarter report mappings, and a direct mapping
 * overrides a report mapping for the same source number. restoreIndexNumber inverts those maps to
 * rewrite returned rows back to warning index numbers. getReportIndex narrows the listed-company
 * list; queryReportIndex then turns each selected analysis period into the period record with the
 * same year-month and builds one OR'ed filter; queryDataNew reads the rows and keeps the latest
 * modified one per key.
 */
package kd.macc.iba.diagnosis.fecthindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
import kd.macc.iba.diagnosis.bean.ReportIndexParam;
import kd.macc.iba.diagnosis.dto.IndexExcelDTO;
import kd.macc.iba.diagnosis.dto.IndexMappingResultDTO;
import kd.macc.iba.diagnosis.dto.ReportMappingDTO;
import kd.macc.iba.diagnosis.enums.VariationTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

public class IndexMappingHelper {

    private static final Log logger = LogFactory.getLog(IndexMappingHelper.class);

    /**
     * 指标映射配置iba_index_mapping
     */
    private static final String INDEX_MAPPING_ENTRY = "iba_index_mapping";

    /**
     * The config flag starts true and is set false when no enabled configuration loads or when all
     * three maps end up empty. Only sources whose number is in fasIndexNumbers are ever added.
     */
    public static IndexMappingResultDTO getMapping(List<String> fasIndexNumbers, Set<String> granularity) {
        IndexMappingResultDTO mappingResultDTO = new IndexMappingResultDTO();
        JSONObject indexMapping = new JSONObject();
        ReportMappingDTO reportMapping = new ReportMappingDTO();
        mappingResultDTO.setIndexMapping(indexMapping);
        mappingResultDTO.setReportMapping(reportMapping);
        mappingResultDTO.setConfig(true);
        Map<Object, DynamicObject> indexMappingDy = BusinessDataServiceHelper
                .loadFromCache(INDEX_MAPPING_ENTRY, new QFilter("enable", "=", "1").toArray());
        List<DynamicObject> query = indexMappingDy.values().stream().collect(Collectors.toList());
        if (Objects.isNull(query) || query.isEmpty()) {
            mappingResultDTO.setConfig(false);
            return mappingResultDTO;
        }
        for (DynamicObject dynamicObject : query) {
            String mappingType = dynamicObject.getString("mapping_type");
            // Mapping types other than "1" and "2" are skipped, so such configurations add
            // nothing.
            if (Objects.equals("1", mappingType)) { // 直接映射-列式指标
                getIndexMapping(fasIndexNumbers, dynamicObject, indexMapping);
            } else if (Objects.equals("2", mappingType)) { // 财务报表映射
                getReportMapping(fasIndexNumbers, dynamicObject, reportMapping, granularity);
            }
        }
        // When no type "2" row matched a requested number, the report maps are still null and a
        // fresh detached object is used. Removals from it do not reach reportMapping, but the
        // emptiness check below still works. A non-null map is the same object, so removals do
        // change reportMapping.
        JSONObject yearMapping = Optional.ofNullable(reportMapping.getYearMapping())
                .orElseGet(() -> new JSONObject());
        JSONObject quarterMapping = Optional.ofNullable(reportMapping.getQuarterMapping())
                .orElseGet(() -> new JSONObject());
        // A direct mapping wins over report mappings: indexMapping {A:X} with yearMapping {A:R1,
        // B:R2} leaves yearMapping {B:R2}.
        indexMapping.forEach((key, value) -> {
            if (Objects.nonNull(yearMapping) && yearMapping.containsKey(key)) { // 年度映射如果存在则删除掉相同的
                yearMapping.remove(key);
            }
            if (Objects.nonNull(quarterMapping) && quarterMapping.containsKey(key)) { // 季度映射如果存在则删除掉相同的
                quarterMapping.remove(key);
            }
        });
        if (indexMapping.isEmpty() && yearMapping.isEmpty() && quarterMapping.isEmpty()) {
            mappingResultDTO.setConfig(false);
        }
        return mappingResultDTO;
    }

    /**
     * 获取指标映射
     *
     * @param fasIndexNumbers 财务预警指标编码
     * @param dynamicObject   映射配置
     * @param indexMapping    指标映射
     */
    private static void getIndexMapping(List<String> fasIndexNumbers, DynamicObject dynamicObject,
                                        JSONObject indexMapping) {
        // Rows with no epeclass or with a number that was not requested are skipped. A kept row
        // must have sywgclass_ind set. A later row with the same source number overwrites the
        // earlier target.
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            DynamicObject agentIndexDy = entry.getDynamicObject("epeclass");
            if (agentIndexDy == null) {
                continue;
            }
            String number = agentIndexDy.getString("number");
            if (!fasIndexNumbers.contains(number)) {
                continue;
            }
            String targetNumber = entry.getDynamicObject("sywgclass_ind").getString("number");
            indexMapping.put(number, targetNumber);
        }
    }

    /**
     * 财务报表映射
     *
     * @param fasIndexNumbers 财务预警指标编码
     * @param dynamicObject   映射配置
     * @param reportMapping   财务报表映射
     * @param granularitys    统计维度
     */
    private static void getReportMapping(List<String> fasIndexNumbers, DynamicObject dynamicObject,
                                         ReportMappingDTO reportMapping, Set<String> granularitys) {
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            DynamicObject agentIndexDy = entry.getDynamicObject("epeclass");
            if (agentIndexDy == null) {
                continue;
            }
            String number = agentIndexDy.getString("number");
            if (!fasIndexNumbers.contains(number)) {
                continue;
            }
            // The period maps are created only once a requested source number is found, so they
            // stay null when nothing matches.
            if (reportMapping.getYearMapping() == null) {
                reportMapping.setYearMapping(new JSONObject());
            }
            if (reportMapping.getQuarterMapping() == null) {
                reportMapping.setQuarterMapping(new JSONObject());
            }
            DynamicObjectCollection reportItems = entry.getDynamicObjectCollection("sywgclass_report");
            // One source may list several reports. Granularity "Y" goes to the year map, "Q" to
            // the quarter map, and any other value is ignored. When two reports share a
            // granularity, the last one read wins.
            for (DynamicObject reportItem : reportItems) {
                DynamicObject report = reportItem.getDynamicObject("fbasedataid");
                String targetNumber = report.getString("number");
                String granularity = report.getString("granularity_type_api"); // 统计频次
                if (Objects.equals("Y", granularity)) {
                    reportMapping.getYearMapping().put(number, targetNumber);
                } else if (Objects.equals("Q", granularity)) {
                    reportMapping.getQuarterMapping().put(number, targetNumber);
                }
            }
        }
    }

    /**
     * 对还原的指标进行还原映射
     */
    public static void restoreIndexNumber(List<IndexExcelDTO> indexExcelDTOList, IndexMappingResultDTO mapping) {
        // Each map is inverted to target → source. If two sources share one target, the first
        // source met is kept.
        JSONObject indexMapping = mapping.getIndexMapping();
        Map<Object, String> swappedIndexMapping = indexMapping.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (a, b) -> a));
        ReportMappingDTO reportMapping = mapping.getReportMapping();
        Map<Object, String> yearMapping = new HashMap<>(10);
        if (Objects.nonNull(reportMapping.getYearMapping())) {
            yearMapping = reportMapping.getYearMapping().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (a, b) -> a));
        }
        Map<Object, String> quarterMapping = new HashMap<>(10);
        if (Objects.nonNull(reportMapping.getQuarterMapping())) {
            quarterMapping = reportMapping.getQuarterMapping().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (a, b) -> a));
        }
        // The direct map is tried first, whatever the change type. After that, THIS_YEAR rows use
        // the year map and every other change type uses the quarter map. Rows with no match keep
        // their index. Example: yearMapping {A:R1} inverts to {R1:A}, so a THIS_YEAR row with
        // index "R1" gets index and indexNumber "A".
        for (IndexExcelDTO indexExcelDTO : indexExcelDTOList) {
            String index = indexExcelDTO.getIndex();
            String fasIndexNum = swappedIndexMapping.get(index); // 调查问卷指标映射的预警指标
            if (Objects.nonNull(fasIndexNum)) {
                indexExcelDTO.setIndex(fasIndexNum);
                indexExcelDTO.setIndexNumber(fasIndexNum);
                continue;
            }
            String changeType = indexExcelDTO.getChangeType();
            if (VariationTypeEnum.THIS_YEAR.getValue().equals(changeType)) {
                fasIndexNum = yearMapping.get(index); // 调查问卷指标映射的预警指标
                if (Objects.nonNull(fasIndexNum)) {
                    indexExcelDTO.setIndex(fasIndexNum);
                    indexExcelDTO.setIndexNumber(fasIndexNum);
                }
            } else {
                fasIndexNum = quarterMapping.get(index); // 调查问卷指标映射的预警指标
                if (Objects.nonNull(fasIndexNum)) {
                    indexExcelDTO.setIndex(fasIndexNum);
                    indexExcelDTO.setIndexNumber(fasIndexNum);
                }
            }
        }
    }

    /**
     * 企业报表指标获取
     */
    public static List<IndexExcelDTO> getReportIndex(ReportIndexParam reportIndexParam) {
        // otherDimension and statistic must be non-null, and statistic must hold a
        // statistics_dimension array. Choosing any extra dimension, statistics dimension or
        // dimension composition yields an empty list, so no report data is fetched.
        JSONObject otherDimension = reportIndexParam.getOtherDimension();
        // 判断是否有其他维度
        if (!otherDimension.isEmpty()) { // 企业选择其他纬度(如部门维度)的话默认不取财务报表指标
            return Collections.emptyList();
        }

        JSONObject statistic = reportIndexParam.getStatistic();
        if (statistic.getJSONArray("statistics_dimension").size() > 0
                || StringUtils.isNotEmpty(statistic.getString("dimension_composition"))) {
            return Collections.emptyList();
        }

        String industryNumber = reportIndexParam.getIndustryNumber();
        Long bosorgId = reportIndexParam.getBosorgId();
        String companyId = reportIndexParam.getCompanyId();
        // 列表过滤条件
        List<QFilter> qFilters = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(industryNumber)) {
            qFilters.add(new QFilter("industry_number", "=", industryNumber));
        }
        qFilters.add(new QFilter("enable", "=", "1"));
        if (bosorgId != null) {
            qFilters.add(new QFilter("bosorg", "!=", bosorgId));
        }
        // 去掉当前企业
        if (StringUtils.isNotEmpty(companyId)) {
            qFilters.add(new QFilter("id", "!=", Long.parseLong(companyId)));
        }
        // 查询企业列表
        DynamicObjectCollection listedCompanyDy = QueryServiceHelper.query("iba_listed_company",
                "id,name,number", qFilters.toArray(new QFilter[qFilters.size()]));

        // 查询报表指标
        List<IndexExcelDTO> excelDTOS = queryReportIndex(reportIndexParam.getCpMap(), reportIndexParam.getIndexNumbers(),
                listedCompanyDy, Long.parseLong(reportIndexParam.getIndustryId()));
        return excelDTOS;
    }

    /**
     * 查询行业报表指标值
     */
    private static List<IndexExcelDTO> queryReportIndex(Map<String, List<String>> baseCpMap,
                                                        List<String> indexNumbers, DynamicObjectCollection listedCompanyDy, Long industryId) {
        // baseCpMap maps a change type to the selected analysis period ids. The result is one row
        // per index, matched period, company, change type and industry, with the latest
        // modification kept.
        StopWatch stopWatch = new StopWatch(
                ResManager.loadKDString("耗时统计", "IndexQueryUtil_24", "macc-iba-business"));
        stopWatch.start();
        // 选择的期间
        List<String> periods = new ArrayList<>(1);
        // key：期间
        Map<String, List<String>> periodChangeMap = new HashMap<>(1);
        Set<Entry<String, List<String>>> entries = baseCpMap.entrySet();
        // 计算期间存在多种变动类型的情况
        for (Entry<String, List<String>> entry : entries) {
            String change = entry.getKey();
            List<String> values = entry.getValue();
            // Inverts baseCpMap into period id → change types. For example, {c1:["11"],
            // c2:["11","12"]} gives "11"→[c1,c2] and "12"→[c2], so one period can serve both
            // comparisons.
            for (int i = 0; i < values.size(); i++) {
                periodChangeMap.computeIfAbsent(values.get(i), (v) -> new ArrayList<>()).add(change);
            }
            periods.addAll(values);
        }
        // 将期间ID----选择的都转换为数字类型
        List<Long> collect = periods.stream().map(Long::parseLong).collect(Collectors.toList());
        // 查询时间期间表生效期间的enddate
        DynamicObjectCollection loadObjs = QueryServiceHelper.query("iba_analysisperiod", "id,enddate",
                new QFilter("id", "in", collect).toArray());
        // key：期间ID_变动类型
        Map<String, String> periodMap = new HashMap<>(8);
        // 查询行业报表指标数据的汇聚关系，行业报表的期间和分析期间不对应
        Map<String, List<String>> stuperiodMap = new HashMap<>(8);
        // 分析期间表的enddate都有时间，年和月的对应关系
        for (DynamicObject periodObj : loadObjs) {
            String cid = periodObj.getString("id");
            Date enddate = periodObj.getDate("enddate");
            // The end date becomes a year-month integer, e.g. 2024-03-31 → "2024-03" → 202403. The
            // analysis period record with that ymonth supplies the id that industry report rows
            // use. A period with no such record is dropped.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = sdf.format(enddate);
            // 样例：202403
            Integer ymonth = Integer.parseInt(formattedDate.substring(0, 7).replaceAll("-", ""));
            DynamicObject load = BusinessDataServiceHelper.loadSingleFromCache("iba_analysisperiod", "id",
                    new QFilter("ymonth", "=", ymonth).toArray());
            if (null != load) {
                long id = load.getLong("id");
                // stuperiodMap collects matched ids per change type for the query filter.
                // periodMap keys "matchedId_changeType" back to the selected period so results can
                // be relabelled. Example: selected "11" matched to 55 under c1 gives {c1:["55"]}
                // and {"55_c1":"11"}.
                if (!CollectionUtils.isEmpty(periodChangeMap.get(cid))) {
                    periodChangeMap.get(cid).forEach(changeType -> {
                        // 某个期间可能对应同比/环比
                        stuperiodMap.computeIfAbsent(changeType, (v) -> new ArrayList<>()).add(id + "");
                        periodMap.put(id + "_" + changeType, periodObj.getLong("id") + "");
                    });
                }
            }
        }
        logger.info("<cwzdfx>" + "--" + "查询期间变动类型数据:{}", JSON.toJSONString(stuperiodMap));
        logger.info("<cwzdfx>" + "--" + "期间对应关系:{}", JSON.toJSONString(periodMap));
        logger.info("<cwzdfx>" + "--" + "查询行业期间澄清期间数据组装:{}", stopWatch);
        stopWatch.reset();
        stopWatch.start();
        // 上市公司id：name
        Map<Long, String> listedCompanyMap = listedCompanyDy.stream()
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("name")));
        // 上市公司id：number
        Map<Long, String> listedCompanyNumMap = listedCompanyDy.stream()
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("number")));
        // 构造行业数据
        Set<Entry<String, List<String>>> centries = stuperiodMap.entrySet();
        QFilter qfilter = null;
        int index = 1;
        for (Entry<String, List<String>> entry : centries) {
            String changeType = entry.getKey();
            List<String> values = entry.getValue();
            // 同比/环比,变动编号与行业表中的不同
            String industryChangeType = VariationTypeEnum.THIS_YEAR.getValue().equals(changeType) ? "Y"
                    : (VariationTypeEnum.THIS_QUARTER.getValue().equals(changeType) ? "Q" : "M");
            Set<Long> collect1 = values.stream().map(Long::parseLong).collect(Collectors.toSet());
            QFilter filter = new QFilter("granularity", "=", industryChangeType).and("period", "in", collect1);
            // 只查询选择的指标
            if (indexNumbers.size() > 0) {
                filter.and("report_index_number", "in", indexNumbers);
            }
            if (industryId != 0) {
                filter.and("sw_industry", "=", industryId);
            }
            Set<Long> ids = listedCompanyDy.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(ids)) {
                filter.and("listed_company", "in", ids);
            }
            // The first change type's filter is taken as is and later ones are OR'ed onto it.
            // index only runs from 1 to the entry count, so the second branch always applies.
            // qfilter stays null only when no period matched, which returns an empty list.
            if (index == 1) {
                qfilter = filter;
            } else if (index <= centries.size()) {
                qfilter = qfilter.or(filter);
            }
            index++;
        }
        if (Objects.isNull(qfilter)) {
            return Collections.emptyList();
        }
        logger.info("<cwzdfx>" + "--" + "qfilter:{}", qfilter);
        List<IndexExcelDTO> excelDTOS = queryDataNew(periodMap, listedCompanyNumMap, listedCompanyMap, qfilter);
        logger.info("<cwzdfx>" + "--" + "查询财务报表行业dataset:{}", stopWatch);
        return excelDTOS;
    }

    /**
     * 查询行业报表数据，重复数据取最新修改的记录
     */
    private static List<IndexExcelDTO> queryDataNew(Map<String, String> periodMap,
                                                    Map<Long, String> listedCompanyNumMap, Map<Long, String> listedCompanyMap, QFilter filter) {
        // Deduplicates rows that share index, period, company, change type and industry, keeping
        // the most recently modified one.
        List<IndexExcelDTO> excelDTOS = new ArrayList<>(10);
        Map<String, IndexExcelDTO> industryDataMap = new HashMap<>(8);
        Map<String, Date> industryDataDateMap = new HashMap<>(8);
        // 查询行业报表指标数据安企业维度
        String selectFields = "id,period,report_index_number,listed_company,report_value,sw_industry,granularity,modifytime";
        StopWatch stopWatch = new StopWatch("<cwzdfx>" + "--" + "report");
        stopWatch.start();
        try (DataSet dataSet = ORM.create().queryDataSet("IndexMappingHelper.queryDataNew",
                "iba_ind_report_data", selectFields, filter.toArray())) {
            for (Row item : dataSet) {
                String indexNumber = item.getString("report_index_number");
                Long swIndustryId = item.getLong("sw_industry");
                Date fmodifytime = item.getDate("modifytime");
                String industryPeriod = item.getLong("period") + "";
                String fchangeType = item.getString("granularity");
                // 同比/环比
                String changeType = "Y".equals(fchangeType) ? VariationTypeEnum.THIS_YEAR.getValue()
                        : ("Q".equals(fchangeType) ? VariationTypeEnum.THIS_QUARTER.getValue()
                        : VariationTypeEnum.THIS_MONTH.getValue());
                // 变动类型
                String period = periodMap.get(industryPeriod + "_" + changeType);
                String listedCompanyNum = listedCompanyNumMap.get(item.getLong("listed_company"));
                String listedCompany = listedCompanyMap.get(item.getLong("listed_company"));
                String currentPeriod = item.getString("report_value");
                // 指标编号+时间+上市公司+变动类型+行业id-
                String key = indexNumber + industryPeriod + item.getLong("listed_company") + changeType + swIndustryId;
                // A repeat replaces the stored row only when its modifytime is strictly later.
                // With equal times, the first row read stays.
                if (industryDataMap.containsKey(key)) {
                    // 只有重复才判断时间
                    Date date = industryDataDateMap.get(key);
                    if (date.compareTo(fmodifytime) < 0) {
                        industryDataDateMap.put(key, fmodifytime);
                        IndexExcelDTO dto = new IndexExcelDTO();
                        dto.setIndex(indexNumber);
                        dto.setPeriod(period);
                        dto.setChangeType(changeType);
                        // The organisation field holds the company id as text, with the name taken
                        // from listedCompanyMap.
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
        // Output order follows HashMap iteration, not query order.
        excelDTOS.addAll(industryDataMap.values());
        logger.info("财务报表 queryDataNew 耗时：{}", stopWatch);
        stopWatch.reset();
        logger.info("财务报表 queryDataNew 总耗时：{}", stopWatch);
        return excelDTOS;
    }

}
