/*
 * Stand-in for the platform's permission service (kd.bos.permission.api.PermissionService), obtained
 * through ServiceFactory. A user's roles are the records of perm_userrole (user, role) in the store.
 */
package kd.bos.permission.api;

import java.util.Set;

public interface PermissionService {

    /** The ids of the user's roles, as text. */
    Set<String> getRolesByUser(Long userId);
}
