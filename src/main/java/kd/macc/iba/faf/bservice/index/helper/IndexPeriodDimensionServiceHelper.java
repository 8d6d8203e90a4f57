/*
 * Period shifts for a period dimension: loadPeriodLinkMap gives, for each chosen period, the
 * period offset periods away (of the same kind: months with months, quarters with quarters, or the
 * same bd_period period type), as shifted id -> chosen id, the way FafIndexPeriodHelper links them.
 * Periods are ordered by their start date; a chosen period whose shift falls outside the known
 * periods has no link.
 */
package kd.macc.iba.faf.bservice.index.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.system.Dimension;

public class IndexPeriodDimensionServiceHelper {

    public static Map<Long, Long> loadPeriodLinkMap(Dimension dimension, Object[] periodIds, int offset) {
        String entity = dimension.getBaseEntityNumber();
        boolean bdPeriod = "bd_period".equals(entity);
        String start = bdPeriod ? "begindate" : "startdate";
        QFilter origin = dimension.getOriginQFilter(true);
        List<DynamicObject> periods = new ArrayList<>(QueryServiceHelper.query(entity,
                "id, number, " + start + (bdPeriod ? ", periodtype" : ""), origin == null ? null : origin.toArray()));
        periods.sort(Comparator.comparing(p -> p.getDate(start), Comparator.nullsFirst(Comparator.<Date>naturalOrder())));
        Map<Long, Long> links = new LinkedHashMap<>();
        for (Object periodId : periodIds) {
            DynamicObject chosen = periods.stream().filter(p -> Objects.equals(p.getLong("id"), toLong(periodId))).findFirst().orElse(null);
            if (chosen == null) {
                continue;
            }
            String kind = kind(chosen, bdPeriod);
            List<DynamicObject> sameKind = periods.stream().filter(p -> kind.equals(kind(p, bdPeriod))).collect(Collectors.toList());
            int shifted = sameKind.indexOf(chosen) + offset;
            if (shifted >= 0 && shifted < sameKind.size()) {
                links.put(sameKind.get(shifted).getLong("id"), chosen.getLong("id"));
            }
        }
        return links;
    }

    /** bd_period: the period type; analysis periods: the letter of "FY2024.M01" (year periods have none). */
    private static String kind(DynamicObject period, boolean bdPeriod) {
        if (bdPeriod) {
            return String.valueOf(period.getLong("periodtype"));
        }
        String number = period.getString("number");
        int dot = number == null ? -1 : number.indexOf('.');
        return dot < 0 || dot + 1 >= number.length() ? "Y" : number.substring(dot + 1, dot + 2);
    }

    private static Long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
    }
}
