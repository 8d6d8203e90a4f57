/*
 * Collects the risk events recorded against a financial analysis index and turns each one into an
 * IndexRiskDto for display. queryRiskInfos reads the warning-duration parameter, loads matching
 * iba_riskevent records filtered by check time, org, period, status and the current user's
 * permission, then fills a DTO per event. processRiskItems walks each event's entry rows, and
 * processIndexInfo builds a one-line description from period, org, dimension values, a title
 * prefix, a rounded display value and a unit. It then adds a rule sentence from buildRiskRules.
 * Application parameters are reread from the cache for the current org on each duration and
 * rounding lookup.
 */
package kd.macc.iba.indexrisk;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.diagnosis.enums.ChartUnitEnum;
import kd.macc.iba.entity.DimensionColumn;
import kd.macc.iba.entity.IndexRiskDto;
import kd.macc.iba.entity.IndexRiskRequest;
import kd.macc.iba.faf.util.PermissionUtil;
import kd.macc.iba.helper.ConvertHelper;
import kd.macc.iba.helper.DimensionValueHelper;
import kd.macc.iba.helper.ExtractFirstNumberHelper;
import kd.macc.iba.helper.QueryBillDownListHelper;

/**
 * @Description 指标异常的帮助类
 */
public class IndexRiskHelper {
    private static final Log log = LogFactory.getLog(IndexRiskHelper.class);

    /**
     * Currency number that unitProcess maps to the localized "元" label; any other currency shows
     * its own unit name instead.
     */
    private static final String CNY = "CNY";

    /**
     * 查找对应的风险事件
     * 
     * @param request
     * @return
     */
    public static List<IndexRiskDto> queryRiskInfos(IndexRiskRequest request) {
        // Result list. A DTO is only added when processRiskItems set a non-empty index id, so
        // events whose entry rows all lack an agentindex are dropped.
        List<IndexRiskDto> riskList = new ArrayList<>(8);
        // 获取风险提示时长设置
        int riskWarningDuration = getRiskWarningDuration();
        DynamicObject[] riskEventColl = getRiskEventColl(riskWarningDuration, request);
        log.info("riskEventColl size:" + riskEventColl.length);
        for (DynamicObject riskEvent : Optional.ofNullable(riskEventColl).orElse(new DynamicObject[0])) {
            log.info("riskEvent indexId:" + riskEvent.getPkValue());
            IndexRiskDto riskDto = new IndexRiskDto();
            // Each DTO carries the requested index id, not one read from the event.
            riskDto.setFasIndexId(request.getFasIndexId());
            riskDto.setRiskId(String.valueOf(riskEvent.getPkValue()));
            // Level and item processing write into the same DTO. When an event has several entry
            // rows, later rows overwrite index name, id, description and rule, so the last row
            // with an agentindex wins.
            processRiskLevel(riskEvent, riskDto);
            processRiskItems(riskEvent, riskDto);
            if (!StringUtils.isEmpty(riskDto.getIndexId())) {
                riskList.add(riskDto);
            }
        }
        log.info("IndexRiskHelper List<IndexRiskDto>: {}", JSONArray.toJSON(riskList));
        return riskList;
    }

    /**
     * 获取风险事件
     *
     * @param riskWarning
     * @param request
     * @return
     */
    private static DynamicObject[] getRiskEventColl(int riskWarning, IndexRiskRequest request) {
        // The window is counted back from now in calendar months. For example, a duration of 3
        // keeps only events whose checktime is later than exactly three months ago.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -riskWarning);
        // 检查时间晚于当前时间减去风险提示时长
        QFilter checkTimeFilter = new QFilter("checktime", ">", new Date(calendar.getTimeInMillis()));
        // 记录为有效状态
        QFilter effectiveFilter = new QFilter("effective", "=", "1");
        QFilter fasIndexFilter = new QFilter("fasindex", "=", request.getFasIndexId());
        // orgIds and analysisPeriodIds are used as IN lists, so an event must match one of the
        // requested orgs and one of the requested periods.
        QFilter orgFilter = new QFilter("org", "in", request.getOrgIds());
        QFilter periodFilter = new QFilter("period", "in", request.getAnalysisPeriodIds());
        // Only events whose status is "0" or "2" are returned.
        QFilter status = new QFilter("status", "in", Arrays.asList("0", "2"));
        QFilter[] filters = new QFilter[] {checkTimeFilter, effectiveFilter, fasIndexFilter, orgFilter, periodFilter, status};
        // The selected fields must include every property read later: risklevel, riskitem, org,
        // period, billno, the entryentity columns and otherdimensionvalue_tag. A property missing
        // here cannot be read from the loaded objects.
        DynamicObject[] riskEventColl = BusinessDataServiceHelper.load("iba_riskevent",
                // otherDimensionvalue 维度编码 otherDimensionvalue_tag 维度描述
                "id,billno,org,risklevel,user,status,checktime,period,riskitem,readstatus,checktime,effective,"
                        + "entryentity.displayfasindex,entryentity.agentunit, entryentity.displayvalue, entryentity.displayrang,entryentity.agentindex, otherdimensionvalue, otherdimensionvalue_tag",
                filters);
        // Loaded events are filtered again by PermissionUtil for the current user, so the returned
        // array can be shorter than what the query found.
        List<DynamicObject> riskEventList = PermissionUtil.validatePermission(riskEventColl, Long.valueOf(RequestContext.get().getCurrUserId()));
        return riskEventList.toArray(new DynamicObject[0]);
    }

    /**
     * 处理风险级别
     *
     * @param riskEvent
     * @param riskDto
     */
    private static void processRiskLevel(DynamicObject riskEvent, IndexRiskDto riskDto) {
        DynamicObject riskLevel = riskEvent.getDynamicObject("risklevel");
        // A missing risk level gives an empty level name rather than null.
        String riskLevelName = Optional.ofNullable(riskLevel).map(rl -> rl.getString("name")).orElse("");
        riskDto.setLevel(riskLevelName);
    }

    /**
     * 获取风险提示时长（月）
     * 
     * @return
     */
    private static int getRiskWarningDuration() {
        // The parameter is read for the org in the request context, not for the orgs in the
        // request.
        long orgId = RequestContext.get().getOrgId();
        AppParam param = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), orgId);
        Map<String, Object> stringObjectMap = SystemParamServiceHelper.loadAppParameterFromCache(param);
        // 如果没设置 riskWarning 默认为1月
        int riskWarning = 1;
        if (Objects.nonNull(stringObjectMap.get("riskwarning"))) {
            riskWarning = ConvertHelper.ObjectToIntConvert(stringObjectMap.get("riskwarning"));
        }
        return riskWarning;
    }

    /**
     * 处理风险项数据
     *
     * @param riskEvent
     * @param riskDto
     */
    private static void processRiskItems(DynamicObject riskEvent, IndexRiskDto riskDto) {
        DynamicObject riskItem = riskEvent.getDynamicObject("riskitem");
        // valueType and chartUnit come from the linked risk item and fall back to empty strings
        // when no item is linked. Every entry row of the event shares them.
        String valueType = Optional.ofNullable(riskItem).map(ri -> ri.getString("valuetype")).orElse("");
        // 看图单位
        String chartUnit = Optional.ofNullable(riskItem).map(ri -> ri.getString("chartunit")).orElse("");
        // 维度数据
        List<DimensionColumn> customerColumn = new ArrayList<>(8);
        // Dimension columns are parsed once per event from the descriptive tag and reused for
        // every entry row. If the tag yields null, an empty list is used, so later loops simply
        // add nothing.
        if (riskEvent.containsProperty("otherdimensionvalue_tag")) {
            String otherDimensionValueTag = riskEvent.getString("otherdimensionvalue_tag");
            customerColumn = Optional.ofNullable(processDimension(otherDimensionValueTag)).orElseGet(() -> new ArrayList<>(1));
        }
        for (DynamicObject coll : riskEvent.getDynamicObjectCollection("entryentity")) {
            DynamicObject agentIndex = coll.getDynamicObject("agentindex");// 智能分析指标
            // Rows without an agentindex are skipped and leave the DTO unchanged.
            if (agentIndex == null) {
                log.info("agentIndex is null :" + riskEvent.getPkValue());
                continue;
            }
            String indexName = Optional.ofNullable(agentIndex.getString("name")).orElse("");
            riskDto.setIndexName(indexName);
            // The primary key is turned into a string, and the result becomes the indexId that
            // queryRiskInfos tests for emptiness.
            String indexId = String.valueOf(Optional.ofNullable(agentIndex.getPkValue()).orElseGet(() -> ""));
            riskDto.setIndexId(indexId);
            processIndexInfo(coll, riskEvent, valueType, indexId, indexName, riskDto, customerColumn, chartUnit);
        }
    }

    /**
     * 处理指标信息
     *
     * @param coll
     * @param riskEvent
     * @param valueType
     * @param indexId
     * @param indexName
     * @param riskDto
     */
    private static void processIndexInfo(DynamicObject coll, DynamicObject riskEvent, String valueType, String indexId, String indexName,
                                         IndexRiskDto riskDto, List<DimensionColumn> customerColumn, String chartUnit) {
        // 处理描述的前缀内容
        String titlePrefix = buildTitlePrefix(valueType, indexName, indexId);
        log.info("riskNumber:{}, titlePrefix:{}", riskEvent.getString("billno"), titlePrefix);
        String orgName = Optional.ofNullable(riskEvent.getDynamicObject("org")).map(org -> org.getString("name")).orElse("");
        riskDto.setOrgName(orgName);
        String orgId = Optional.ofNullable(riskEvent.getDynamicObject("org")).map(org -> org.getString("id")).orElse("");
        riskDto.setOrgId(orgId);
        String periodName = Optional.ofNullable(riskEvent.getDynamicObject("period")).map(p -> p.getString("name")).orElse("");
        riskDto.setPeriodName(periodName);
        String periodId = Optional.ofNullable(riskEvent.getDynamicObject("period")).map(p -> p.getString("id")).orElse("");
        riskDto.setPeriodId(periodId);
        // 单位
        String agentunit = Optional.ofNullable(coll.getString("agentunit")).orElse("");
        // The chart unit label comes from ChartUnitEnum using the row's agentunit code.
        String showUnit = ChartUnitEnum.getChartUnitEnum(agentunit).getName();
        // 显示值
        String displayValue = Optional.ofNullable(coll.getString("displayvalue")).orElse("");
        // 描述
        String desc = "";
        // 按参数设置的小数位数四舍五入显示值
        displayValue = buildDescDisplayValue(displayValue);
        // 规则范围
        String disPlayRang = Optional.ofNullable(coll.getString("displayrang")).orElse("");
        DynamicObject displayFasIndex = coll.getDynamicObject("displayfasindex");
        String unitCategory = displayFasIndex.getString("unitcategory");
        // Computed with the same inputs buildRiskRules uses, so the description and the rule show
        // the same unit.
        String unit = unitProcess(unitCategory, displayFasIndex, valueType, chartUnit);
        List<String> otherDimensionIds = new ArrayList<>(8);
        StringBuilder otherDimensionValue = new StringBuilder();
        // Dimension values are joined with no separator in the description. The same values are
        // also kept as a list of ids on the DTO.
        for (DimensionColumn column : customerColumn) {
            String columnValue = ConvertHelper.ObjectToStringConvert(Optional.ofNullable(column.getValue()).orElse(""));
            otherDimensionValue.append(columnValue);
            otherDimensionIds.add(String.valueOf(columnValue));
        }
        // The id list is only set when at least one dimension value exists, so the DTO's previous
        // value stays otherwise.
        if (CollectionUtils.isNotEmpty(otherDimensionIds)) {
            riskDto.setOtherDimensionIds(otherDimensionIds);
        }
        String endSuffix = ResManager.loadKDString("异常", "IndexRiskStrategy_8", "macc-iba-business", new Object[0]);
        // Description order is period, org, dimension values, title prefix, rounded value, chart
        // unit, value unit and the localized suffix.
        desc = String.format("%s%s%s%s%s%s%s%s", periodName, orgName, otherDimensionValue, titlePrefix, displayValue, showUnit, unit, endSuffix);
        riskDto.setDesc(desc);
        riskDto.setRule(buildRiskRules(disPlayRang, displayFasIndex, valueType, chartUnit));
    }

    /**
     * 生成描述的前缀文本
     *
     * @param valueType
     * @param indexName
     * @param indexId
     * @return
     */
    private static String buildTitlePrefix(String valueType, String indexName, String indexId) {
        // Value type "00" uses the plain index name. For example, valueType "02" appends the label
        // the iba_riskitem valueType drop-down maps to "02".
        if ("00".equals(valueType)) {
            return indexName;
        } else if (valueType.matches("01|02|03|04")) {
            Map<String, Object> downList = QueryBillDownListHelper.getDownList("iba_riskitem", "valueType");
            return indexName + Optional.ofNullable(downList.get(valueType)).orElseGet(() -> "");
        } else {
            // Any other value type is treated as the id of a derived-index row on the agent index.
            // The matching row's deriveindexname becomes the prefix.
            DynamicObject agentIndex = loadIndex(indexId);
            DynamicObjectCollection deriveIndexes = agentIndex.getDynamicObjectCollection("entryentity");
            for (DynamicObject deriveIndex : deriveIndexes) {
                Object pkValue = deriveIndex.getPkValue();
                log.info("pkValue:{}, valueType:{}", pkValue.toString(), valueType);
                if (String.valueOf(pkValue).equals(valueType)) {
                    return deriveIndex.getString("deriveindexname");
                }
            }
        }
        // Reached only when no derived-index row id equals valueType. The prefix is then empty.
        log.error("获取衍生指标异常。");
        return "";
    }

    /**
     * 处理displayValue，根据参数小数的精度进行截取数据
     *
     * @param displayValue
     * @return
     */
    private static String buildDescDisplayValue(String displayValue) {
        // An empty value gives an empty string and skips the parameter lookup.
        if (StringUtils.isEmpty(displayValue)) {
            return "";
        }
        AppParam param = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), RequestContext.get().getOrgId());
        Map<String, Object> stringObjectMap = SystemParamServiceHelper.loadAppParameterFromCache(param);
        // 如果项目未设置，默认2位
        int decimalPoint = 2;
        if (Objects.nonNull(stringObjectMap.get("decimalpoint"))) {
            decimalPoint = ConvertHelper.ObjectToIntConvert(stringObjectMap.get("decimalpoint"));
        }
        // 标识是否为百分比的数据
        boolean isPercent = displayValue.contains(ChartUnitEnum.PERCENT.getName());
        // Percent values are scaled down, rounded and scaled back, so the precision applies to the
        // percentage. For example, 45.678% becomes 0.4568 (4 places, HALF_UP), then 45.68 with the
        // percent sign. A plain 45.678 becomes 45.68.
        BigDecimal bd = new BigDecimal(isPercent ? displayValue.replace(ChartUnitEnum.PERCENT.getName(), "").trim() : displayValue);
        if (isPercent) {
            bd = bd.divide(new BigDecimal("100"), decimalPoint + 2, RoundingMode.HALF_UP);
        }
        bd = bd.setScale(isPercent ? decimalPoint + 2 : decimalPoint, RoundingMode.HALF_UP);
        return isPercent ? bd.multiply(new BigDecimal("100")).setScale(decimalPoint, RoundingMode.HALF_UP) + ChartUnitEnum.PERCENT.getName() : bd.toString();
    }

    /**
     * 生成规则
     *
     * @param displayRange
     * @param displayFasIndex
     * @param valueType
     * @param chartUnit
     * @return
     */
    public static List<String> buildRiskRules(String displayRange, DynamicObject displayFasIndex, String valueType, String chartUnit) {
        List<String> ruleList = new ArrayList<>();
        // The unit is derived the same way as in processIndexInfo, then appended to thresholds.
        String unitCategory = displayFasIndex.getString("unitcategory");
        String unit = unitProcess(unitCategory, displayFasIndex, valueType, chartUnit);
        try {
            String threshold = ExtractFirstNumberHelper.parseRange(displayRange);
            // A fully unbounded range, in either ASCII or full-width comma form, yields a single
            // fixed sentence with no unit.
            if (threshold.equals("(-∞, +∞)") || threshold.equals("(-∞，+∞)")) {
                String rule = ResManager.loadKDString("当前指标的任何数值均存在风险。", "IndexRiskStrategy_5", "macc-iba-business", new Object[0]);
                ruleList.add(rule);
                return ruleList;
            }
            threshold = threshold + unit;
            String rule;
            // The side is chosen from the raw range text. Containing "+∞" means a lower bound
            // ("exceeds"), containing "-∞" means an upper bound ("below"), and anything else is a
            // closed interval built by getFullRange.
            if (displayRange.contains("+∞")) {
                rule = String.format(ResManager.loadKDString("超过%s即存在风险", "IndexRiskStrategy_1", "macc-iba-business", new Object[0]), threshold);
            } else if (displayRange.contains("-∞")) {
                rule = String.format(ResManager.loadKDString("低于%s即存在风险", "IndexRiskStrategy_2", "macc-iba-business", new Object[0]), threshold);
            } else {
                // 返回区间信息
                rule = String.format(ResManager.loadKDString("介于%s即存在风险", "IndexRiskStrategy_3", "macc-iba-business", new Object[0]), getFullRange(displayRange, unit));
            }
            ruleList.add(rule);
        } catch (Exception e) {
            log.error("规则生成失败: {}", e.getMessage());
            ruleList.add(ResManager.loadKDString("规则生成失败", "IndexRiskStrategy_4", "macc-iba-business", new Object[0]));
        }
        return ruleList;
    }

    /**
     * 取到区间的范围，然后拼接上单位传过来
     *
     * @param displayRange
     * @param unit
     * @return
     */
    private static String getFullRange(String displayRange, String unit) {
        // 去除空格
        String trimmedRange = displayRange.trim();
        // 移除边界符号
        if (trimmedRange.startsWith("[") || trimmedRange.startsWith("(")) {
            trimmedRange = trimmedRange.substring(1);
        }
        if (trimmedRange.endsWith("]") || trimmedRange.endsWith(")")) {
            trimmedRange = trimmedRange.substring(0, trimmedRange.length() - 1);
        }
        trimmedRange = trimmedRange.replace(" ", "").replace("，", ",");
        // 分割上下限
        String[] bounds = trimmedRange.split(",");
        // Only an exact two-part split is formatted. Anything else is logged and returns an empty
        // string, which the interval template then receives.
        if (bounds.length == 2) {
            return bounds[0] + unit + "-" + bounds[1] + unit;
        }
        log.error("规则取值失败:{}", displayRange);
        return "";
    }

    /**
     * Picks the unit appended after values and thresholds from the index's unit category. It
     * returns an empty string whenever the chart unit resolves to "%", because the percent sign
     * already shows with the value.
     */
    private static String unitProcess(String unitCategory, DynamicObject displayFasIndex, String valueType, String chartUnit) {
        switch (unitCategory) {
            case "1":
                // 判断看图单位是否为百分比
                if ("%".equals(ChartUnitEnum.getChartUnitEnum(chartUnit).getName())) {
                    return "";
                }
                String currency = Optional.ofNullable(displayFasIndex.getString("unit.number")).orElseGet(() -> "");
                // 适配自定义币种
                String currencyName = Optional.ofNullable(displayFasIndex.getString("unit.name")).orElseGet(() -> "");
                // 取值类型 01、03 不显示单位
                if ("01".equals(valueType) || "03".equals(valueType)) {
                    return "";
                } else {
                    return CNY.equals(currency) ? ResManager.loadKDString("元", "IndexRiskStrategy_7", "macc-iba-business", new Object[0]) : currencyName;
                }
            // For category "2", the index's unit name is used. Any other category gives no unit.
            case "2":
                return "%".equals(ChartUnitEnum.getChartUnitEnum(chartUnit).getName()) ? "" : Optional.ofNullable(displayFasIndex.getString("unit.name")).orElseGet(() -> "");
            default:
                return "";
        }
    }

    /**
     * 处理维度信息
     *
     * @param otherDimensionValue
     * @return
     */
    private static List<DimensionColumn> processDimension(String otherDimensionValue) {
        // Delegates to DimensionValueHelper with false as its second argument. processRiskItems
        // guards the result against null.
        return DimensionValueHelper.processInEdit(otherDimensionValue, false);
    }

    /**
     * 加载智能分析指标实体
     *
     * @param indexId
     * @return
     */
    private static DynamicObject loadIndex(String indexId) {
        // The string id is converted to a long for the filter, and at most one iba_agentindex
        // record is loaded for buildTitlePrefix.
        QFilter filter = new QFilter("id", "=", ConvertHelper.StringToLongConvert(indexId));
        return BusinessDataServiceHelper.loadSingle("iba_agentindex", new QFilter[] {filter});
    }
}
