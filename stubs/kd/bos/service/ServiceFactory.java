/*
 * Stand-in for the platform's service locator (kd.bos.service.ServiceFactory): the platform services
 * the project asks for, each backed by the store.
 */
package kd.bos.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.QueryServiceHelper;

public class ServiceFactory {

    public static Object getService(Class<?> serviceClass) {
        if (serviceClass == PermissionService.class) {
            return (PermissionService) userId -> {
                Set<String> roles = new HashSet<>();
                for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "user,role",
                        new QFilter("user", "=", userId).toArray())) {
                    roles.add(row.getString("role"));
                }
                return roles;
            };
        }
        // Only PermissionService is served by this stub, and any other class throws here, unlike
        // the platform's factory, which also serves other platform services.
        throw new IllegalArgumentException("no stand-in for service " + serviceClass.getName());
    }
}
