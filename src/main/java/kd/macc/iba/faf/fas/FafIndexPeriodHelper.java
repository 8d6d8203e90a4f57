/*
 * Rewrites query filters on an index's period dimension so they select periods shifted by a given
 * offset. getCustomIndexFilter finds the filters whose property equals the period dimension's
 * number and hands each one to getPeriodOffsetFilter. That method loads the selected periods and
 * computes their shifted numbers with calAnalysisPeriodOffset or calPeriodOffset, depending on the
 * source entity. It then looks up the ids of the shifted periods and returns an "in" filter over
 * them. The shifted-to-original id pairs are written into the caller's map, so results can be
 * traced back to the periods that were asked for.
 */
package kd.macc.iba.faf.fas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.faf.fas.index.model.FAFIndex;

public class FafIndexPeriodHelper {

    /**
     * 分析期间实体
     */
    public static final String FORMID_ANALYSIS_PERIOD = "iba_analysisperiod";

    /**
     * 封装自定义期间维度筛选值 主要追加偏移年月
     *
     * @param offset 偏移量
     * @param offSetMap 偏移后期间id -》偏移前期间id映射map
     **/
    public static List<QFilter> getCustomIndexFilter(FAFIndex fafIndex, List<QFilter> thisFilters, int offset, Map<Long, Long> offSetMap) {
        // The dimension's number is the filter property to match, and the number of its
        // dimensionsource is the period entity to query, which decides the code format used below.
        String dateProp =  fafIndex.getDimensionPeriod().getString("number");
        String periodNumber = fafIndex.getDimensionPeriod().getDynamicObject("dimensionsource").getString("number");
        // Only the period filter is replaced. A null result is dropped, so if no selected period
        // has a number the list then carries no period condition at all.
        return thisFilters.stream().map(t -> dateProp.equals(t.getProperty()) ?
                getPeriodOffsetFilter(periodNumber, dateProp, offset, t, offSetMap) : t)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private static QFilter getPeriodOffsetFilter(String entityNumber, String type, int offset, QFilter qFilter, Map<Long, Long> linkMap) {
        // Analysis periods use codes such as FY2024.Q01. Any other entity is treated as year-month
        // codes such as 201901, which are also matched on periodtype.
        boolean isAnalysisPeriod = FORMID_ANALYSIS_PERIOD.equals(entityNumber);
        Function<String, String> calOffSetFun = isAnalysisPeriod ?
                t -> calAnalysisPeriodOffset(t, offset) : t -> calPeriodOffset(t, offset);
        String selectPeriodProp  = isAnalysisPeriod ? "id,number" : "id,number,periodtype";
        DynamicObjectCollection preList = QueryServiceHelper.query(entityNumber, selectPeriodProp,
                new QFilter("id", "in", qFilter.getValue()).toArray());
        // Periods with empty numbers are skipped because the offset functions parse the number,
        // and a duplicate number keeps its first id.
        Map<String, Long> preMap = preList.stream()
                .filter(t -> StringUtils.isNotEmpty(t.getString("number")))
                .collect(Collectors.toMap(t -> t.getString("number"), t -> t.getLong("id"), (p, q) -> p));
        // key为偏移前期间编码，value为偏移后期间编码
        Map<String, String> offSetNumMap =
                preMap.keySet().stream()
                        .map(t -> Tuple.create(t, calOffSetFun.apply(t)))
                        .collect(Collectors.toMap(t -> t.item1, t -> t.item2, (p, q) -> q));

        if (!offSetNumMap.isEmpty()) {
            List<QFilter> qFilters = new ArrayList<>(10);
            qFilters.add(new QFilter("number", "in", offSetNumMap.values()));
            if (!isAnalysisPeriod) {
                // The period type comes from the first loaded row, so shifted numbers are only
                // looked up among periods of that type.
                qFilters.add(new QFilter("periodtype", "=", preList.get(0).getLong("periodtype")));
            }
            // offset的期间num对应的id
            Map<String, Long> suffixMap = QueryServiceHelper.query(entityNumber, "id,number",
                    qFilters.toArray(new QFilter[0]))
                    .stream()
                    .filter(t -> StringUtils.isNotEmpty(t.getString("number")))
                    .collect(Collectors.toMap(t -> t.getString("number"), t -> t.getLong("id"), (p, q) -> p));
            // 偏移后期间id至偏移前期间id
            Map<Long, Long> periodMap = preMap.entrySet().stream()
                    // 偏移前期间num至偏移后期间num
                    .filter(t -> offSetNumMap.containsKey(t.getKey()))
                    .map(t -> Tuple.create(offSetNumMap.get(t.getKey()), t.getValue()))
                    // 偏移后期间num至期间id
                    .filter(t -> suffixMap.containsKey(t.item1))
                    .map(t -> Tuple.create(suffixMap.get(t.item1), t.item2))
                    .collect(Collectors.toMap(t -> t.item1, t -> t.item2, (p, q) -> p));
            // Chains original number to shifted number to shifted id, dropping any period whose
            // shifted number has no row. If 201901 has id 3 and the offset is -12, it becomes
            // 201801, and if that has id 7 the map gains 7 → 3. The caller's map is mutated, so
            // pairs from several filters accumulate in it.
            linkMap.putAll(periodMap);
            // 过滤值为offset的期间
            return new QFilter(type, "in", periodMap.keySet().toArray());
        }
        // Reached only when no selected period had a number, and the caller then drops the filter.
        return null;
    }

    /**
     * 计算分析期间实体偏移年月
     *
     * @param periodNumber 期间编码
     * @param offset       偏移量
     * @return 偏移后期间编码
     */
    private static String calAnalysisPeriodOffset(String periodNumber, int offset) {
        // 期间类型: 年YEAR, 半年度HALF, 季度QUARTER, 月度MONTH
        String type;
        // 当前期间年份
        int year;
        int number = 0;
        // 解析当期期间
        if (!periodNumber.contains(".")) {
            // 年度期间格式：FY2012
            type = "YEAR";
            // Characters 2 to 5 are the four-digit year after the two-letter prefix, so FY2012
            // gives 2012.
            year = Integer.parseInt(periodNumber.substring(2, 6));
        } else {
            // 半年度、季度期间格式：FY2024.H01、FY2024.Q01
            String[] parts = periodNumber.split("\\.");
            String yearPart = parts[0];
            year = Integer.parseInt(yearPart.substring(2, 6));
            String subPart = parts[1];
            char periodType = subPart.charAt(0);
            // The two digits after the type letter give the sub-period, so Q01 gives 1. Only M, Q
            // and H are accepted.
            number = Integer.parseInt(subPart.substring(1, 3));
            switch (periodType) {
                case 'M':
                    type = "MONTH";
                    break;
                case 'Q':
                    type = "QUARTER";
                    break;
                case 'H':
                    type = "HALF";
                    break;
                default:
                    throw new IllegalArgumentException(ResManager.loadKDString("无效的类型标识符",
                            "FafIndexPeriodHelper_0", "macc-faf-business", new Object[0]));
            }
        }

        // Years shift directly, so FY2012 with offset 2 gives FY2014.
        if (type.equals("YEAR")) {
            int newYear = year + offset;
            return String.format("FY%04d", newYear);
        }
        // 计算总期间数，以及最终的年份和位移值
        long totalUnits;
        int divisor;
        String typeCode = "";
        switch (type) {
            case "MONTH":
                totalUnits = year * 12L + (number - 1);
                divisor = 12;
                typeCode = "M";
                break;
            case "QUARTER":
                totalUnits = year * 4L + (number - 1);
                divisor = 4;
                typeCode = "Q";
                break;
            case "HALF":
                totalUnits = year * 2L + (number - 1);
                divisor = 2;
                typeCode = "H";
                break;
            default:
                throw new IllegalStateException(ResManager.loadKDString("未知类型",
                        "FafIndexPeriodHelper_1", "macc-faf-business", new Object[0]));
        }
        // Counting sub-periods from year zero lets floorDiv and floorMod carry across years in
        // both directions. FY2024.Q01 is 2024*4+0 = 8096, and with offset -1 that is 8095, giving
        // year 2023 and remainder 3, so FY2023.Q04.
        totalUnits += offset;
        long newYear = Math.floorDiv(totalUnits, divisor);
        long remainder = Math.floorMod(totalUnits, divisor);
        long newNumber = remainder + 1;
        return String.format("FY%04d.%s%02d", newYear, typeCode, newNumber);
    }

    /**
     * 计算偏移年月
     *
     * @param periodStr 期间 年 + 月 如: 201901
     * @param offset 偏移量： 如： -12
     * @return 偏移后年月
     */
    private static String calPeriodOffset(String periodStr, int offset) {
        // 解析输入的年份和月份
        int year = Integer.parseInt(periodStr.substring(0, 4));
        // Everything after the fourth character is the period, so 201901 gives year 2019 and
        // period 1.
        int period = Integer.parseInt(periodStr.substring(4));

        // 计算总月数
        int totalPeriods = year * 12 + (period - 1);

        // 加上偏移量（负数向前偏移）
        int newTotalPeriods = totalPeriods + offset;

        // 计算新的年份和月份
        int newYear = Math.floorDiv(newTotalPeriods, 12);
        // Example: 201901 with offset -1 gives 24228-1 = 24227, floorDiv year 2018 and remainder
        // 11, so period 12 and 201812.
        int remainder = newTotalPeriods % 12;
        // Java 中 % 运算符的结果符号与被除数一致
        // -1 % 12 的结果是 -1，而我们需要正余数
        int newPeriod = (remainder < 0) ? (remainder + 12) : remainder;
        newPeriod += 1;
        String formattedYear = String.format("%04d", newYear);
        String formattedPeriod = String.format("%02d", newPeriod);
        return formattedYear + formattedPeriod;

    }
}
