/*
 * Static period lookups against bd_period for data sync. One reads chosen attributes of a single
 * period, and the other finds the previous non-adjustment period of the same period type.
 */
package kd.macc.iba.faf.datasync.exec.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 取数用到的会计期间查询
 */
public class DataSyncBusinessServiceHelper {

    /**
     * 会计期间的属性值（如 periodyear）；期间为空或没有属性时为空
     */
    public static Map<String, Object> queryPeriodCalcMap(Set<String> fields, Long periodId) {
        if (periodId == null || fields == null || fields.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", String.join(",", fields),
                new QFilter("id", "=", periodId).toArray());
        // Each requested field gets a key, and every value is null when the period is not found.
        Map<String, Object> map = new HashMap<>(fields.size());
        if (period != null) {
            for (String field : fields) {
                map.put(field, period.get(field));
            }
        }
        return map;
    }

    /**
     * 同一期间类型中的上一个非调整期间；没有时为 null
     */
    public static Long getOnePrePeriod(Object periodTypeId, Long periodId) {
        if (periodId == null) {
            return null;
        }
        DynamicObject current = QueryServiceHelper.queryOne("bd_period", "periodyear,periodnumber",
                new QFilter("id", "=", periodId).toArray());
        if (current == null) {
            return null;
        }
        // Year and number are combined into one comparable key; for example, year 2023 period 12
        // gives 202312. The ordering holds while period numbers stay below 100.
        int currentKey = current.getInt("periodyear") * 100 + current.getInt("periodnumber");
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber,isadjustperiod",
                new QFilter("periodtype", "=", periodTypeId).toArray(), "periodyear desc, periodnumber desc");
        // Periods arrive newest first, so the first non-adjustment period with a smaller key is
        // the closest earlier one. The current period is skipped because its key is not smaller.
        for (DynamicObject period : periods) {
            if (!period.getBoolean("isadjustperiod") && period.getInt("periodyear") * 100 + period.getInt("periodnumber") < currentKey) {
                return period.getLong("id");
            }
        }
        return null;
    }
}
