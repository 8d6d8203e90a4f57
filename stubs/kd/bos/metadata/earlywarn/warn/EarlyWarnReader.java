/*
 * Stand-in for the platform's early-warning object reader (kd.bos.metadata.earlywarn.warn.EarlyWarnReader):
 * an early-warning object is a bos_earlywarn record (name, entity: the entity it watches).
 */
package kd.bos.metadata.earlywarn.warn;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EarlyWarnReader {

    public static boolean idExists(String id) {
        return id != null && !id.isEmpty()
            && QueryServiceHelper.exists("bos_earlywarn", new QFilter("id", "=", Long.parseLong(id)).toArray());
    }
}
