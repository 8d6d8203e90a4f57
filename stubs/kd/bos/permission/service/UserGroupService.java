/*
 * Stand-in for the platform's user group service (kd.bos.permission.service.UserGroupService): a
 * user's groups are the records of bos_usergroupstaff (user, usergroup) in the store.
 */
package kd.bos.permission.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserGroupService {

    /** For each user, the ids of its groups (users without a group are left out). */
    public static Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIds) {
        Map<Long, Set<Long>> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_usergroupstaff", "user,usergroup",
                new QFilter("user", "in", userIds).toArray())) {
            map.computeIfAbsent(row.getLong("user"), k -> new HashSet<>()).add(row.getLong("usergroup"));
        }
        return map;
    }
}
