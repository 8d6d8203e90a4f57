/*
 * Finishes the fetched index rows of a metric query for display: the index's name in place of its
 * number (the number stays in indexNumber), period and org names in place of their ids, the value
 * in the agent index's display unit (chartunit: a percentage, or divided by thousands, ten
 * thousands...) with its unit name (the FAS index's unit; 元 for an amount in CNY), and the budget
 * columns: the target in the same unit, the deviation (value - target), the execution rate
 * (value / target, as a percentage) and whether the target is reached; the year-on-year change, the
 * value of the derived index of that type (derive_indextype 1), and whether it rises or falls. Error
 * rows stay as they are.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.dto.IndexExcelDTO;
import kd.macc.iba.diagnosis.enums.ChartUnitEnum;
import kd.macc.iba.diagnosis.enums.UnitCategoryEnum;
import kd.macc.iba.util.NumberUtils;

public class MetricHelper {

    /** The derived index type of a year-on-year value. */
    private static final String YEAR_ON_YEAR = "1";

    private MetricHelper() {
    }

    public static void buildFinalMetric(List<IndexExcelDTO> indexExcelDTOS, JSONObject queryParamInfo, JSONObject queryParam,
                                        JSONObject otherDimensionValueMap) {
        JSONObject metricResult = queryParam.getJSONObject("metric");
        Map<Object, DynamicObject> metricsMap = (Map<Object, DynamicObject>) metricResult.get("metricsMap");
        Map<String, DynamicObject> metricsNumMap = new HashMap<>(metricsMap.size());
        metricsMap.values().forEach(metric -> metricsNumMap.put(metric.getString("number"), metric));
        String periodSource = Optional.ofNullable(queryParam.getString("periodSource")).orElse("iba_analysisperiod");
        String orgName = queryParam.getString("orgName");
        Map<String, String> periodNames = new HashMap<>(8);
        for (IndexExcelDTO dto : indexExcelDTOS) {
            if (StringUtils.isNotEmpty(dto.getErrorCode())) {
                continue;
            }
            DynamicObject metric = metricsNumMap.get(dto.getIndex());
            if (metric != null) {
                dto.setIndexNumber(metric.getString("number"));
                dto.setIndex(metric.getString("name"));
            }
            if (StringUtils.isNotEmpty(dto.getPeriod())) {
                dto.setPeriod(periodNames.computeIfAbsent(dto.getPeriod(), id -> periodName(periodSource, id)));
            }
            String org = StringUtils.isNotEmpty(dto.getOrgnazitionName()) ? dto.getOrgnazitionName() : dimensionName(dto.getAllDimension(), "0");
            if (StringUtils.isEmpty(org)) {
                org = orgName;
            }
            dto.setOrgnazition(org);
            dto.setOrgnazitionName(org);
            yearOnYear(dto);
            if (metric == null) {
                continue;
            }
            String chartunit = metric.getString("chartunit");
            DynamicObject fasIndex = metric.getDynamicObject("fasindex");
            String unitcategory = fasIndex == null ? "" : fasIndex.getString("unitcategory");
            DynamicObject unit = fasIndex == null ? null : fasIndex.getDynamicObject("unit");
            String suffixunit = unit == null ? "" : unit.getString("name");
            if (UnitCategoryEnum.AMOUNT.getCode().equals(unitcategory) && unit != null && "CNY".equals(unit.getString("number"))) {
                suffixunit = ResManager.loadKDString("元", "IndexQueryUtil_27", "macc-iba-business", new Object[0]);
            }
            ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
            String actual = dto.getActualValue();
            String target = dto.getBudgetTargetValue();
            if (ChartUnitEnum.PERCENT == chartUnitEnum) {
                dto.setChartunit("");
                dto.setSuffixunit("");
            } else {
                dto.setChartunit(chartunit);
                dto.setSuffixunit(suffixunit);
            }
            dto.setActualValue(display(actual, chartUnitEnum));
            dto.setBudgetTargetValue(display(target, chartUnitEnum));
            BigDecimal actualNum = number(actual);
            BigDecimal targetNum = number(target);
            if (actualNum != null && targetNum != null) {
                dto.setBudgetExcuteDeviation(display(actualNum.subtract(targetNum).toPlainString(), chartUnitEnum));
                if (targetNum.signum() != 0) {
                    BigDecimal rate = actualNum.divide(targetNum, 6, RoundingMode.HALF_UP);
                    dto.setIndexBudgetExcuteRate(NumberUtils.processPercentageValue(rate.toPlainString()));
                    dto.setIndexBudgetExcuteRateTrend(rate.compareTo(BigDecimal.ONE) >= 0
                            ? ResManager.loadKDString("已达成", "MetricHelper_0", "macc-iba-business")
                            : ResManager.loadKDString("未达成", "MetricHelper_1", "macc-iba-business"));
                }
            }
        }
    }

    /** The year-on-year change from the derived values: the first of type 1 (year on year) that has a value. */
    private static void yearOnYear(IndexExcelDTO dto) {
        JSONArray derives = dto.getDeriveIndex();
        if (derives == null) {
            return;
        }
        for (int i = 0; i < derives.size(); i++) {
            JSONObject derive = derives.getJSONObject(i);
            String value = derive.getString("value");
            if (!YEAR_ON_YEAR.equals(derive.getString("deriveIndextype")) || StringUtils.isEmpty(value)) {
                continue;
            }
            dto.setYearGrowValueDiff(value);
            BigDecimal change = number(value.replace("%", ""));
            if (change != null) {
                dto.setIndexYearGrowRateTrend(change.signum() > 0 ? ResManager.loadKDString("上升", "MetricHelper_2", "macc-iba-business")
                        : change.signum() < 0 ? ResManager.loadKDString("下降", "MetricHelper_3", "macc-iba-business")
                        : ResManager.loadKDString("持平", "MetricHelper_4", "macc-iba-business"));
            }
            return;
        }
    }

    private static String periodName(String periodSource, String periodId) {
        try {
            DynamicObject period = QueryServiceHelper.queryOne(periodSource, "name",
                    new QFilter("id", "=", Long.parseLong(periodId)).toArray());
            return period == null ? periodId : period.getString("name");
        } catch (NumberFormatException e) {
            return periodId;
        }
    }

    /** The name of the dimension of that type (0 org, 1 period) in the row's dimensions. */
    private static String dimensionName(JSONArray allDimension, String dimensionType) {
        if (allDimension == null) {
            return "";
        }
        for (int i = 0; i < allDimension.size(); i++) {
            JSONObject dim = allDimension.getJSONObject(i);
            if (dimensionType.equals(dim.getString("dimensionType"))) {
                return dim.getString("name");
            }
        }
        return "";
    }

    private static BigDecimal number(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A value in the display unit: a percentage, or divided by the unit's divisor (four decimals). */
    private static String display(String value, ChartUnitEnum chartUnitEnum) {
        BigDecimal num = number(value);
        if (num == null) {
            return value;
        }
        if (ChartUnitEnum.PERCENT == chartUnitEnum) {
            return NumberUtils.processPercentageValue(num.toPlainString());
        }
        if (ChartUnitEnum.NOTHING == chartUnitEnum) {
            return num.stripTrailingZeros().toPlainString();
        }
        return num.divide(chartUnitEnum.getDivide(), 4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
