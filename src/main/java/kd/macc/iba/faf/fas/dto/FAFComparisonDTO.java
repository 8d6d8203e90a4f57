/*
 * Turns a comma-separated list of comparison type codes into a de-duplicated list. For the bases
 * those types need beyond the current period, it also maps each linked period back to the selected
 * period it stands in for. quickCreate builds the object first. loadLinkMap then reads its type
 * list, queries the selected periods in the period dimension's source entity, derives each link
 * period number with linkNumber and queries those numbers back to ids. The result is keyed by base
 * type code, so later steps can pick the mapping for each base.
 */
package kd.macc.iba.faf.fas.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.enums.FAFComparisonMetaEnum;

/**
 * 同环比参数：所选的比较类型，及其所需的联动期间。
 */
public class FAFComparisonDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 分析期间实体，编码如 FY2024、FY2024.H01、FY2024.Q01、FY2024.M01；其他期间实体编码如 202401
     */
    private static final String ANALYSIS_PERIOD = "iba_analysisperiod";

    /**
     * Holds normalized codes in the order first given, and is never empty when built through
     * quickCreate.
     */
    private final List<String> comparionTypeList;

    private FAFComparisonDTO(List<String> comparionTypeList) {
        this.comparionTypeList = comparionTypeList;
    }

    /**
     * 由逗号分隔的比较类型编码创建；为空时取本期值
     */
    public static FAFComparisonDTO quickCreate(String comparisontype) {
        List<String> list = new ArrayList<>(2);
        if (StringUtils.isNotBlank(comparisontype)) {
            // Each piece is trimmed and resolved by FAFComparisonEnum.getEnum, so "01" and "C-01"
            // both become "C-01" and an unknown code throws; for "01, C-01,03" the list ends as
            // [C-01, C-03].
            for (String code : comparisontype.split(",")) {
                if (StringUtils.isNotBlank(code)) {
                    // 校验编码
                    String normalized = FAFComparisonEnum.getEnum(code.trim()).getCode();
                    if (!list.contains(normalized)) {
                        list.add(normalized);
                    }
                }
            }
        }
        // Blank input, or input made only of commas and spaces, falls back to the current-period
        // value alone.
        if (list.isEmpty()) {
            list.add(FAFComparisonEnum.C_00.getCode());
        }
        return new FAFComparisonDTO(list);
    }

    /**
     * 计算参数中的比较类型
     */
    public static String parseComparisonType(Map<String, Object> mixParams) {
        // Returns null when the key is absent and otherwise the value's text, ready for
        // quickCreate.
        Object type = mixParams.get("comparisonType");
        return type == null ? null : type.toString();
    }

    public List<String> getComparionTypeList() {
        return comparionTypeList;
    }

    /**
     * 加载联动期间映射：键为基础取值类型编码，值为 {联动期间id -> 所选期间id}，
     * 例如同比时 {FY2023.M03 的 id -> FY2024.M03 的 id}。
     *
     * @param dimPeriod 期间维度
     * @param periodIds 所选期间id
     */
    public Map<String, Map<Long, Long>> loadLinkMap(DynamicObject dimPeriod, Object[] periodIds) {
        // Collects the union of the base types of all selected comparison types. NONE is removed
        // because the current period needs no link, so a list holding only C-00 returns an empty
        // map without any query.
        Set<FAFComparisonMetaEnum> metas = new LinkedHashSet<>();
        for (String code : comparionTypeList) {
            metas.addAll(FAFComparisonEnum.getEnum(code).getBaseComparisonTypeSet());
        }
        metas.remove(FAFComparisonMetaEnum.NONE);
        if (metas.isEmpty()) {
            return Collections.emptyMap();
        }
        // The dimension's source entity decides the numbering scheme; only the other entity is
        // read with its period type, which later limits the link lookup.
        String entityNumber = dimPeriod.getDynamicObject("dimensionsource").getString("number");
        boolean isAnalysisPeriod = ANALYSIS_PERIOD.equals(entityNumber);
        String selectProps = isAnalysisPeriod ? "id,number" : "id,number,periodtype";
        DynamicObjectCollection periods = QueryServiceHelper.query(entityNumber, selectProps,
                new QFilter("id", "in", periodIds).toArray());
        Map<String, Map<Long, Long>> linkMap = new HashMap<>(metas.size());
        for (FAFComparisonMetaEnum meta : metas) {
            // 所选期间编码 -> 联动期间编码
            Map<Long, String> linkNumbers = new HashMap<>(periods.size());
            for (DynamicObject period : periods) {
                String number = period.getString("number");
                if (StringUtils.isNotEmpty(number)) {
                    linkNumbers.put(period.getLong("id"), linkNumber(number, meta, isAnalysisPeriod));
                }
            }
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("number", "in", linkNumbers.values()));
            // For the other entity, link periods are restricted to the period type of the first
            // selected period, since numbers alone do not separate types there.
            if (!isAnalysisPeriod && !periods.isEmpty()) {
                filters.add(new QFilter("periodtype", "=", periods.get(0).getLong("periodtype")));
            }
            // If several link periods share a number, the first one returned wins.
            Map<String, Long> numberToId = QueryServiceHelper.query(entityNumber, "id,number", filters.toArray(new QFilter[0]))
                    .stream().collect(Collectors.toMap(t -> t.getString("number"), t -> t.getLong("id"), (p, q) -> p));
            Map<Long, Long> map = new HashMap<>(linkNumbers.size());
            // Inverts the pairs to link id -> selected id. A link number with no matching period
            // is skipped, so that selected period gets no comparison value.
            linkNumbers.forEach((periodId, number) -> {
                Long linkId = numberToId.get(number);
                if (linkId != null) {
                    map.put(linkId, periodId);
                }
            });
            linkMap.put(meta.getCode(), map);
        }
        return linkMap;
    }

    /**
     * 联动期间编码：上年同期为上一年的同一期间，上期为前一个同级期间
     */
    private static String linkNumber(String number, FAFComparisonMetaEnum meta, boolean isAnalysisPeriod) {
        // Analysis numbers are FY plus a four-digit year, optionally followed by a dot, a letter
        // and a sequence number. A year-only number maps to the previous year for both bases, e.g.
        // FY2024 -> FY2023.
        if (isAnalysisPeriod) {
            // FY2024 或 FY2024.M03
            int year = Integer.parseInt(number.substring(2, 6));
            if (!number.contains(".")) {
                return String.format("FY%04d", year - 1);
            }
            String sub = number.substring(number.indexOf('.') + 1);
            char type = sub.charAt(0);
            int no = Integer.parseInt(sub.substring(1));
            if (meta == FAFComparisonMetaEnum.LAST_YEAR) {
                return String.format("FY%04d.%c%02d", year - 1, type, no);
            }
            // Uses 12 periods per year for M, 4 for Q and 2 for any other letter. Counting periods
            // from zero lets floorDiv and floorMod roll over the year: FY2024.M01 gives units =
            // 2024*12+1-2 = 24287, which yields FY2023.M12, while FY2024.M03 gives FY2024.M02.
            int perYear = type == 'M' ? 12 : type == 'Q' ? 4 : 2;
            int units = year * perYear + no - 2;
            return String.format("FY%04d.%c%02d", Math.floorDiv(units, perYear), type, Math.floorMod(units, perYear) + 1);
        }
        // 年 + 期间号，如 202403
        int year = Integer.parseInt(number.substring(0, 4));
        int no = Integer.parseInt(number.substring(4));
        if (meta == FAFComparisonMetaEnum.LAST_YEAR) {
            return String.format("%04d%02d", year - 1, no);
        }
        int units = year * 12 + no - 2;
        return String.format("%04d%02d", Math.floorDiv(units, 12), Math.floorMod(units, 12) + 1);
    }
}
