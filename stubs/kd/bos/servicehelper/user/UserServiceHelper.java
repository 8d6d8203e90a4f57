/*
 * Stand-in for the platform's user settings (kd.bos.servicehelper.user): a user's time zone is the
 * timezone field of the user's bos_user record (such as "Asia/Shanghai"), else this machine's.
 */
package kd.bos.servicehelper.user;

import java.time.ZoneId;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    public static ZoneId getUserTimeZone(Long userId) {
        if (userId != null && QueryServiceHelper.exists("bos_user", new QFilter("id", "=", userId).toArray())) {
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "*", new QFilter("id", "=", userId).toArray());
            String zone = user == null ? null : user.getString("timezone");
            if (zone != null && !zone.isEmpty()) {
                return ZoneId.of(zone);
            }
        }
        return ZoneId.systemDefault();
    }
}
