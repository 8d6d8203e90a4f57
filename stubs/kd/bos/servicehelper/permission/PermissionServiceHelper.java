/*
 * Stand-in for the platform's permission helper (kd.bos.servicehelper.permission.PermissionServiceHelper):
 * a super user (bos_user.issuperuser) may use every org; any other user the orgs of its perm_userorg
 * records (user, org) in the store.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** The orgs of a view (all views alike) where the user holds a permission item of an entity. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewNumber, String appId, String entityNumber, String permItemId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,issuperuser", new QFilter("id", "=", userId).toArray());
        if (user != null && user.getBoolean("issuperuser")) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "user,org", new QFilter("user", "=", userId).toArray())) {
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResult(false, orgs);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewNumber, String appId, String entityNumber, String permItemId,
                                                  boolean includeSub) {
        return getAllPermOrgs(Long.valueOf(userId), viewNumber, appId, entityNumber, permItemId);
    }

    public static boolean isSuperUser(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,issuperuser", new QFilter("id", "=", userId).toArray());
        return user != null && user.getBoolean("issuperuser");
    }

    /** Whether the user holds the permission item in some org. */
    public static boolean checkPermission(long userId, String viewNumber, String appId, String entityNumber, String permItemId) {
        HasPermOrgResult orgs = getAllPermOrgs(Long.valueOf(userId), viewNumber, appId, entityNumber, permItemId);
        return orgs.hasAllOrgPerm() || !orgs.getHasPermOrgs().isEmpty();
    }

    /** Whether the user holds the permission item of the app's entity in some org. */
    public static boolean checkPermission(Long userId, String appId, String entityNumber, String permItemId) {
        return checkPermission(userId.longValue(), "15", appId, entityNumber, permItemId);
    }

    /** The name of a permission item (its perm_permitem record), the id when there is none. */
    public static String getPermItemNameById(String permItemId) {
        DynamicObject item = QueryServiceHelper.queryOne("perm_permitem", "id,name", new QFilter("id", "=", permItemId).toArray());
        return item == null ? permItemId : item.getString("name");
    }

    /** The roles of the user (its perm_userrole records). */
    public static java.util.Set<String> getRolesByUser(long userId) {
        java.util.Set<String> roles = new java.util.LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "user,role", new QFilter("user", "=", userId).toArray())) {
            roles.add(row.getString("role"));
        }
        return roles;
    }
}
