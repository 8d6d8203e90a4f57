/*
 * Stand-in for the platform's early-warning schedule reader (kd.bos.metadata.earlywarn.warnschedule.WarnScheduleReader):
 * a schedule is a bos_warnschedule record (name, earlywarn: the early-warning object it runs).
 */
package kd.bos.metadata.earlywarn.warnschedule;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WarnScheduleReader {

    public static boolean idExists(String id) {
        return id != null && !id.isEmpty()
            && QueryServiceHelper.exists("bos_warnschedule", new QFilter("id", "=", Long.parseLong(id)).toArray());
    }
}
