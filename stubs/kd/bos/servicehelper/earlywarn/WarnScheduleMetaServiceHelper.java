/*
 * Stand-in for the platform's early-warning schedule metadata service
 * (kd.bos.servicehelper.earlywarn.WarnScheduleMetaServiceHelper): reads a schedule from its
 * bos_warnschedule record; null when there is none.
 */
package kd.bos.servicehelper.earlywarn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WarnScheduleMetaServiceHelper {

    public static WarnScheduleMetadata loadMetaById(String id, boolean withRuntime) {
        DynamicObject schedule = QueryServiceHelper.queryOne("bos_warnschedule", "id,name,earlywarn",
            new QFilter("id", "=", Long.parseLong(id)).toArray());
        if (schedule == null) {
            return null;
        }
        return new WarnScheduleMetadata(new WarnScheduleMetadata.WarnSchedule(id, schedule.getString("name"),
            String.valueOf(schedule.getLong("earlywarn"))));
    }
}
