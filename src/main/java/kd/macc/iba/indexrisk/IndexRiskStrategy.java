/*
 * Builds the risk home-page result for the calling user. It reads the retention period in months
 * from the iba app parameters and takes the latest scan time logged for the current org. It then
 * loads the effective risk events that list this user, have status 0 or 2 and were checked inside
 * that window. After a permission filter, each event becomes one IndexRiskVO: the read flag comes
 * from the loader, color and level come from the risk-level record, and title, description and
 * trigger rules come from the entry rows. Events that yield no index id are dropped, and the rest
 * are sorted by read flag.
 */
package kd.macc.iba.indexrisk;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.iba.diagnosis.enums.ChartUnitEnum;
import kd.macc.iba.entity.DimensionColumn;
import kd.macc.iba.entity.IndexRiskResult;
import kd.macc.iba.entity.IndexRiskVO;
import kd.macc.iba.enums.ColorEnum;
import kd.macc.iba.faf.util.PermissionUtil;
import kd.macc.iba.helper.ConvertHelper;
import kd.macc.iba.helper.DimensionValueHelper;
import kd.macc.iba.helper.ExtractFirstNumberHelper;
import kd.macc.iba.helper.QueryBillDownListHelper;
import kd.macc.iba.indexrisk.loader.DefaultRiskDataLoader;
import kd.macc.iba.indexrisk.loader.RiskDataLoader;

/**
 * execute is the only entry point; the private helpers each fill part of one IndexRiskVO per event
 * and keep no state between events.
 */
public class IndexRiskStrategy implements StrategyService {

    private static final Log log = LogFactory.getLog(IndexRiskStrategy.class);
    private static final String USERID = "userId";
    private static final String CNY = "CNY";
    /**
     * One loader instance shared by all calls, used here only to read each event's per-user
     * notification record.
     */
    private final RiskDataLoader riskDataLoader = new DefaultRiskDataLoader();

    @Override
    public Object execute(String key, String params, Map<String, Object> otherInput) {
        IndexRiskResult indexRiskResult = new IndexRiskResult();
        List<IndexRiskVO> indexRiskVOList = new ArrayList<>(8);
        // The cast fails unless the caller put a Long under this key; the id feeds the user
        // filter, the permission check and the read-status lookup.
        Long userId = (Long) otherInput.get(USERID);
        // 查询当前用户所属组织
        long orgId = RequestContext.get().getOrgId();
        // 查询参数设置中的数据存储周期， 以月为单位
        AppParam appParam = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), orgId);
        // Loaded here only for riskwarning; buildDescDisplayValue loads the same parameter map
        // again for the decimal-place setting.
        Map<String, Object> paramConfig = SystemParamServiceHelper.loadAppParameterFromCache(appParam);

        // 风险预警存储周期, 单位：月
        int riskWarning = ConvertHelper.ObjectToIntConvert(paramConfig.get("riskwarning"));
        // 根据组织id查询对应的扫描时间
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // Sorted by checktime descending, so element 0 is the most recent scan for this org.
        DynamicObjectCollection exelogDyColl = QueryServiceHelper.query("iba_exelog", "id,org,checktime", new QFilter[]{orgFilter}, "checktime desc");
        // With no scan log for the org, the current time is reported as the scan time.
        if (ObjectUtils.isEmpty(exelogDyColl)) {
            indexRiskResult.setScanTime(new Date());
        } else {
            DynamicObject exelogDy = Optional.ofNullable(exelogDyColl.get(0)).orElseGet(DynamicObject::new);
            // 最新一次扫描时间
            Date checkTime = (Date) Optional.ofNullable(exelogDy.getDate("checktime")).orElseGet(Date::new);
            // checkTime has already been defaulted to now, so this Optional is never empty.
            indexRiskResult.setScanTime((Date) Optional.of(checkTime).orElseGet(Date::new));
        }

        // 获取当前筛选条件：（当前日期 - 风险存储周期）的日期
        Calendar calendar = Calendar.getInstance();
        // Moves the cutoff back by the retention months; with riskwarning 3 and a mid-June today,
        // only events checked after mid-March pass the filter.
        calendar.add(Calendar.MONTH, -riskWarning);
        QFilter[] qFilters = new QFilter[]{
                new QFilter("user.fbasedataid", "=", userId)
                    .and(new QFilter("checktime", ">", new Date(calendar.getTimeInMillis())))
                        .and(new QFilter("effective", "=", "1"))
                        .and(new QFilter("status", "in", Arrays.asList("0", "2")))
        };
        // The entry-row subfields are read later by processIndexInfo, and otherdimensionvalue_tag
        // is read by processRiskItems for the dimension label.
        String fields = "id,billno,org,risklevel,user,status,checktime,period,riskitem,readstatus,checktime,effective,entryentity.displayfasindex,entryentity.agentunit, entryentity.displayvalue, entryentity.displayrang,entryentity.agentindex, otherdimensionvalue, otherdimensionvalue_tag";
        DynamicObject[] riskEventDyColl = BusinessDataServiceHelper.load("iba_riskevent",
                fields, qFilters);
        // A null load result becomes an empty array, so the loop runs zero times and only the scan
        // time and an empty list are returned.
        DynamicObject[] riskEventDys = (DynamicObject[]) Optional.ofNullable(riskEventDyColl).orElse(new DynamicObject[0]);
        // 校验权限
        List<DynamicObject> validatePermission = PermissionUtil.validatePermission(riskEventDys, userId);
        // Only events that pass the permission check are turned into view objects.
        for (DynamicObject riskEvent : validatePermission) {
            IndexRiskVO indexRiskVO = new IndexRiskVO();
            String id = String.valueOf(riskEvent.getPkValue());
            indexRiskVO.setId(id);
            // 获取当前用户的阅读状态, 不存在则是未阅读
            Map<String, Object> userInformUserMap = Optional.ofNullable(riskDataLoader.getUserInformUser(ConvertHelper.ObjectToLongConvert(riskEvent.getPkValue()), userId)).orElseGet(HashMap::new);
            if (ObjectUtils.isEmpty(userInformUserMap)) {
                // 设置为未阅读
                indexRiskVO.setRead("0");
                log.error("当前用户:{}的预警单:{}通知用户为空", userId.toString(), riskEvent.getPkValue());
            } else {
                log.info("成功查询出当前用户:{}的预警单:{}", userId.toString(), riskEvent.getPkValue());
                log.info("userInformUserMap:{}", ConvertHelper.MapToJsonConvert(userInformUserMap).toJSONString());
                // Uses the stored viewStatus, and falls back to "0" when the converted value is
                // null.
                indexRiskVO.setRead(Optional.ofNullable(ConvertHelper.ObjectToStringConvert(userInformUserMap.get("viewStatus"))).orElseGet(() -> "0"));
            }

            // 设置颜色、风险等级
            processRiskLevel(riskEvent, indexRiskVO);
            // 设置标题、影响说明、触发风险规则
            processRiskItems(riskEvent, indexRiskVO);
            // 如果指标 ID 为 null，跳过这条记录
            if (indexRiskVO.getIndexId() == null) {
                // indexId is set only inside processRiskItems' loop, so it stays null when no
                // entry row has an agentindex; such events are left out of the result.
                continue;
            }
            indexRiskVOList.add(indexRiskVO);
        }
        // 按阅读状态排序
        indexRiskVOList.sort(Comparator.comparingInt(x -> ConvertHelper.StringToIntConvert(x.getRead())));
        log.info("风险首页 List<IndexRiskVO>: {}", indexRiskVOList);
        indexRiskResult.setIndexRiskVOList(indexRiskVOList);
        log.info("风险首页 IndexRiskResult: {}", ConvertHelper.ObjectToJSONConvert(indexRiskResult).toJSONString());
        return indexRiskResult;
    }

    /**
     * A missing risklevel yields empty color and level strings; the empty color then goes through
     * determineColor's default branch.
     */
    private void processRiskLevel(DynamicObject riskEvent, IndexRiskVO indexRiskVO) {
        DynamicObject riskLevelDy = riskEvent.getDynamicObject("risklevel");
        // 风险色
        String heatdiacolor = Optional.ofNullable(riskLevelDy).map(dy -> dy.getString("heatdiacolor")).orElse("");
        // 风险等级
        String riskLevel = Optional.ofNullable(riskLevelDy).map(dy -> dy.getString("name")).orElse("");

        // 设置颜色
        indexRiskVO.setColor(determineColor(heatdiacolor));
        // 设置风险等级
        indexRiskVO.setLevel(riskLevel);
    }

    private String determineColor(String heatdiacolor) {
        // heatdiacolor is never null here because Optional.map turns a null getString into the
        // empty fallback, so the String switch cannot throw.
        switch (heatdiacolor) {
            case "1":
                return ColorEnum.RED.getCode();
            case "2":
                return ColorEnum.ORANGE.getCode();
            case "3":
                return ColorEnum.YELLOW.getCode();
            case "4":
                return ColorEnum.BLUE.getCode();
            case "5":
                return ColorEnum.GREEN.getCode();
            default:
                log.error("Unknown risk color: {}", heatdiacolor);
                return "";
        }
    }

    /**
     * Reads valueType and chartUnit once from the riskitem, parses the dimension tag once, then
     * handles every entry row. Each row with an agentindex overwrites the name, id and all derived
     * fields, so the last such row decides what is shown.
     */
    private void processRiskItems(DynamicObject riskEvent, IndexRiskVO indexRiskVO) {
        //  影响对象（计算指标）
        DynamicObject riskitemDy = riskEvent.getDynamicObject("riskitem");
        // 计算指标类型
        String valueType = Optional.ofNullable(riskitemDy).map(dy -> dy.getString("valuetype")).orElse("");
        // 图表单位
        String chartUnit = Optional.ofNullable(riskitemDy).map(dy -> dy.getString("chartunit")).orElse("");
        List<DimensionColumn> customerColumn = new ArrayList<>(8);
        // When the loaded entity lacks the tag property, customerColumn stays an empty list and no
        // dimension text is added to the description.
        if (riskEvent.containsProperty("otherdimensionvalue_tag")) {
            String otherDimensionValue_Tag = riskEvent.getString("otherdimensionvalue_tag");
            customerColumn = Optional.ofNullable(processDimension(otherDimensionValue_Tag)).orElseGet(() -> new ArrayList<>(1));
        }
        // 分录
        for (DynamicObject coll : riskEvent.getDynamicObjectCollection("entryentity")) {
            // 如果遇到空 agentindex 跳过，处理下一条记录
            DynamicObject indexDy = coll.getDynamicObject("agentindex");
            // Rows without an agentindex add nothing and leave any earlier row's values in place.
            if (indexDy == null) {
                continue;
            }
            // 指标名称
            String indexName = Optional.ofNullable(indexDy.getString("name")).orElse("");
            // 设置预警指标名称
            indexRiskVO.setIndexName(indexName);
            // 指标ID
            String indexId = String.valueOf(Optional.ofNullable(indexDy.getPkValue()).orElseGet(() -> ""));
            // The key is read through Optional, so a null key gives an empty string instead of
            // "null".
            indexRiskVO.setIndexId(indexId);
            processIndexInfo(coll, riskEvent, valueType, indexId, indexName, indexRiskVO, customerColumn, chartUnit);
        }
    }

    /**
     * Sets title, org, period, description and rules on the VO from one entry row plus event-level
     * data; the unit suffix comes from unitProcess, and the same unit logic runs again inside
     * buildRiskRules.
     */
    private void processIndexInfo(DynamicObject coll, DynamicObject riskEvent, String valueType, String indexId, String indexName, IndexRiskVO indexRiskVO, List<DimensionColumn> customerColumn, String chartUnit) {
        // 设置预警标题
        String title = buildTitlePrefix(valueType, indexName, indexId);
        log.info("riskNumber:{}, titlePrefix:{}", riskEvent.getString("billno"), title);
        // The localized suffix is appended to the prefix, so when the prefix comes back empty the
        // title is only this suffix.
        String abnormal = ResManager.loadKDString("异常", "IndexRiskStrategy_8", "macc-iba-business");
        String realTitle = title + abnormal;
        // 设置预警标题
        indexRiskVO.setTitle(realTitle);
        // 设置影响说明: 获取月份、预警对象、预警指标名称、触发规则对应的具体值
        // 预警对象
        String orgName = Optional.ofNullable(riskEvent.getDynamicObject("org")).map(dy -> dy.getString("name")).orElse("");
        // 预警组织
        indexRiskVO.setOrgName(orgName);
        // 会计期间
        String periodName = Optional.ofNullable(riskEvent.getDynamicObject("period")).map(dy -> dy.getString("name")).orElse("");
        indexRiskVO.setPeriodName(periodName);
        // 趋势单位
        String agentunit = (String) Optional.ofNullable(coll.getString("agentunit")).orElse("");
        // The trend unit's display name is looked up through ChartUnitEnum from the entry's
        // agentunit code.
        String showUnit = ChartUnitEnum.getChartUnitEnum(agentunit).getName();
        // 值（实际值）
        String displayValue = Optional.ofNullable(coll.getString("displayvalue")).orElse("");
        String desc = "";
        // Eight %s slots match the eight arguments passed to String.format below, in that order.
        String format = "%s%s%s%s%s%s%s%s";
        // 按小数位数格式化实际值
        displayValue = buildDescDisplayValue(displayValue);
        // 为
        String wei = ResManager.loadKDString("为", "IndexRiskStrategy_9", "macc-iba-business");
        // 触发规则
        String disPlayRang = Optional.ofNullable(coll.getString("displayrang")).orElse("");
        // 对象
        DynamicObject displayfasindexDy = coll.getDynamicObject("displayfasindex");
        // 预警对象标签值
        StringBuilder otherDimensionValueStr = new StringBuilder();
        String unitCategory = displayfasindexDy.getString("unitcategory");
        // Unit category "1" or "2" may add a unit name; other categories add nothing.
        String unit = unitProcess(unitCategory, displayfasindexDy, valueType, chartUnit);
        // Dimension values are joined with no separator. The same builder is set on the VO each
        // time, so it ends holding the full text; with no columns the VO's dimension field is left
        // untouched.
        for (DimensionColumn dimensionColumn : customerColumn) {
            otherDimensionValueStr.append(ConvertHelper.ObjectToStringConvert(Optional.ofNullable(dimensionColumn.getValue()).orElse("")));
            indexRiskVO.setOtherDimensionValue(otherDimensionValueStr);
        }
        // 期间 + 预警组织名称 + 预警对象标签值 + 计算指标名 + 为 + 实际值 + 趋势单位 + 值的单位
        desc = String.format(format, periodName, orgName, otherDimensionValueStr, title, wei, displayValue, showUnit, unit);
        indexRiskVO.setDesc(desc);
        // 构建触发规则
        indexRiskVO.setRule(buildRiskRules(disPlayRang, displayfasindexDy, valueType, chartUnit));
        log.info("风险首页 riskVO: {}", ConvertHelper.ObjectToJSONConvert(indexRiskVO).toJSONString());
    }

    /**
     * Picks the title prefix by valueType: "00" gives the index name, "01" to "04" add the
     * dropdown label, and any other value is treated as the key of a derived-index row on the
     * agent index.
     */
    private String buildTitlePrefix(String valueType, String indexName, String indexId) {
        // 类型为 00，取原始指标名称
        if ("00".equals(valueType)) {
            return indexName;
        } else if (valueType.matches("01|02|03|04")) {
            // 取指标名称 + 下拉列表中的类型名称
            Map<String, Object> valueTypeDownList = QueryBillDownListHelper.getDownList("iba_riskitem", "valueType");
            return indexName + Optional.ofNullable(valueTypeDownList.get(valueType)).orElseGet(() -> "");
        } else {
            // 其它类型，取衍生指标名称
            DynamicObject agentIndexDy = loadIndex(indexId);
            // Compares each derived row's key, as a string, with valueType and returns the first
            // row that matches.
            DynamicObjectCollection deriveIndexCol = agentIndexDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject deriveIndex : deriveIndexCol) {
                Object pkValue = deriveIndex.getPkValue();
                log.info("pkValue:{}, valueType:{}", pkValue.toString(), valueType);
                if (String.valueOf(pkValue).equals(valueType)) {
                    return deriveIndex.getString("deriveindexname");
                }
            }

        }
        // Reached only when no derived row matches; the empty prefix leaves the title as just the
        // localized suffix.
        log.error("获取衍生指标异常。");
        return "";
    }

    /**
     * Rounds the stored text to the decimalpoint parameter. Example with 2 places: "3.14159" gives
     * "3.14". "12.345%" is stripped to 12.345, divided by 100 at scale 4 (0.1235), kept at scale 4
     * and multiplied back to "12.35%". The value must be numeric apart from the percent
     * sign.
     */
    private String buildDescDisplayValue(String displayValue) {
        if (StringUtils.isEmpty(displayValue)) {
            return "";
        }
        // 小数位数
        AppParam appParam = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), RequestContext.get().getOrgId());
        Map<String, Object> paramConfig = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        // Read per call from the cached app parameters of the current request's org.
        int decimalPoint = ConvertHelper.ObjectToIntConvert(paramConfig.get("decimalpoint"));

        // 检查是否包含百分比符号
        boolean isPercentage = displayValue.contains(ChartUnitEnum.PERCENT.getName());
        BigDecimal bigDecimal = new BigDecimal(isPercentage ? displayValue.replace(ChartUnitEnum.PERCENT.getName(), "").trim() : displayValue);
        if (isPercentage) {
            // 百分比需要除以100
            bigDecimal = bigDecimal.divide(new BigDecimal("100"), decimalPoint + 2, RoundingMode.HALF_UP);
        }
        bigDecimal = bigDecimal.setScale(isPercentage ? decimalPoint + 2 : decimalPoint, RoundingMode.HALF_UP);
        // After multiplying by 100 the percentage is set back to the configured scale, giving
        // output such as "12.35%".
        return isPercentage ? bigDecimal.multiply(new BigDecimal("100")).setScale(decimalPoint, RoundingMode.HALF_UP) + ChartUnitEnum.PERCENT.getName() : bigDecimal.toString();
    }
    /**
     *  构建触发风险规则
     * @param displayRange 原始触发风险区间：
     *      1、上下限都具有：x<= 值 <=y ； 2、上限：值<=y ;3、下限：值 >=x
     *      4、全覆盖：(-∞, +∞)
     * @param displayfasIndex 指标信息
     * @param valueType 类型
     * @param chartUnit 图表单位
     * @return 触发风险规则列表
     */
    public List<String> buildRiskRules(String displayRange, DynamicObject displayfasIndex, String valueType, String chartUnit) {
        // Always returns a single-element list: the unbounded message, one of three bound
        // messages, or a failure message if anything below throws.
        List<String> rules = new ArrayList<>();
        String unitCategory = displayfasIndex.getString("unitcategory");
        // 基础单位/基础单位名称(计量单位)
        String unit = unitProcess(unitCategory, displayfasIndex, valueType, chartUnit);
        try {
            // 规则转换为具体数值
            String values = ExtractFirstNumberHelper.parseRange(displayRange);
            // Both the ASCII-comma and full-width-comma spellings of the unbounded range are
            // treated as "any value is a risk", and the method returns before units are added.
            if (values.equals("(-∞, +∞)") || values.equals("(-∞，+∞)")) {
                String moreInfinite = "+∞";
                String lesInfinite = "-∞";
                String msgPattern = ResManager.loadKDString("当前指标的任何数值均存在风险。", "IndexRiskStrategy_5", "macc-iba-business");
                rules.add(String.format(msgPattern, lesInfinite, moreInfinite));
                return rules;
            }
            // 加上单位
            values = values + unit;
            String rule;
            // The branch is chosen from the raw range text: "+∞" means only a lower bound
            // ("exceeds"), "-∞" means only an upper bound ("below"), and otherwise both bounds
            // come from getFullRange.
            if (displayRange.contains("+∞")) {
                // 系数范围上限无穷大，下限为 x
                rule =  String.format(ResManager.loadKDString("超过%s即存在风险", "IndexRiskStrategy_1", "macc-iba-business"), values);
            } else if (displayRange.contains("-∞")) {
                // 系数范围上限为 y，下限无穷小
                rule =   String.format(ResManager.loadKDString("低于%s即存在风险", "IndexRiskStrategy_2", "macc-iba-business"), values);
            } else {
                // 系数范围上下限都具有：x<= 值 <=y
                rule =   String.format(ResManager.loadKDString("介于%s即存在风险", "IndexRiskStrategy_3", "macc-iba-business"), getFullRange(displayRange, unit));
            }
            rules.add(rule);
        } catch (Exception e) {
            log.error("规则生成失败: {}" + e.getMessage());
            rules.add(ResManager.loadKDString("规则生成失败", "IndexRiskStrategy_4", "macc-iba-business"));
        }
        return rules;
    }

    /**
     * Turns a bounded range into "low unit-high unit". Example with unit "元": "[10, 20]" is
     * trimmed, loses its brackets to give "10, 20", loses spaces to give "10,20", and splits into
     * "10" and "20", giving "10元-20元". A full-width comma counts as a comma; any split that is
     * not exactly two parts logs an error and returns an empty string.
     */
    private String getFullRange(String displayRange, String unit) {
        String trimmedRange = displayRange.trim();
        // 去除外包符号: 如果字符串以 "[" 或 "(" 开头，则将其删除。 如果字符串以 "]" 或 ")" 结尾，则将其删除。
        if (trimmedRange.startsWith("[") || trimmedRange.startsWith("(")) {
            trimmedRange = trimmedRange.substring(1);
        }
        if (trimmedRange.endsWith("]") || trimmedRange.endsWith(")")) {
            trimmedRange = trimmedRange.substring(0, trimmedRange.length() - 1);
        }

        // 去除空格
        trimmedRange = trimmedRange.replace(" ", "").replace("，", ",");

        // 分割字符串
        String[] parts = trimmedRange.split(",");

        // 确保有两部分
        if (parts.length == 2) {
            return parts[0] + unit + "-" + parts[1] + unit;
        } else {
            log.error("规则取值失败:{}", displayRange);
            return "";
        }
    }

    /**
     *  单位处理
     * @param unitCategory 计量类别
     * @param displayfasIndex 指标信息
     * @return 单位
     */
    private static String unitProcess(String unitCategory, DynamicObject displayfasIndex, String valueType, String chartUnit) {
        // 计量类别
        switch (unitCategory) {
            // Currency: no unit on percent charts or for value types "01" and "03". Otherwise the
            // localized yuan word is used when the unit number is CNY, and the unit name in all
            // other cases.
            case "1":
                // 货币，图表单位为百分比时不带单位
                String name = ChartUnitEnum.getChartUnitEnum(chartUnit).getName();
                if ("%".equals(name)) {
                    return "";
                }
                // 获取计量单位
                String unitNumber = Optional.ofNullable(displayfasIndex.getString("unit.number")).orElseGet(() -> "");
                String unitName = Optional.ofNullable(displayfasIndex.getString("unit.name")).orElseGet(() -> "");
                if ("01".equals(valueType) || "03".equals(valueType)) {
                    return "";
                } else {
                    return "CNY".equals(unitNumber) ? ResManager.loadKDString("元", "IndexRiskStrategy_7", "macc-iba-business") : unitName;
                }
            // Category "2" shows the unit name unless the chart unit is a percent.
            case "2":
                // 图表单位为百分比时不带单位
                String name2 = ChartUnitEnum.getChartUnitEnum(chartUnit).getName();
                if ("%".equals(name2)) {
                    return "";
                }
                return Optional.ofNullable(displayfasIndex.getString("unit.name")).orElseGet(() -> "");
            // Category "3" and any unknown category never carry a unit.
            case "3":
            default:
                return "";
        }
    }

    private List<DimensionColumn> processDimension(String otherDimensionValue) {
        // The false flag is passed to the helper as is; processRiskItems replaces a null result
        // with an empty list.
        return DimensionValueHelper.processInEdit(otherDimensionValue, false);
    }

    private DynamicObject loadIndex(String indexId) {
        // The string id is converted to a long for the key filter; the loaded agent index supplies
        // the derived-index rows used by buildTitlePrefix.
        QFilter idFilter = new QFilter("id", "=", ConvertHelper.StringToLongConvert(indexId));
        return BusinessDataServiceHelper.loadSingle("iba_agentindex", new QFilter[]{idFilter});
    }

}
