/*
 * Static entry points that build a fresh UserDimMemPermissionServiceImpl for each call and hand
 * back the result of its queryDimPerm. The two queryAllDimPerm variants pass null as the value
 * set, so they ask for permissions over all values.
 */
package kd.macc.iba.faf.bservice.perm;

import java.util.Set;

import kd.macc.iba.faf.bservice.perm.service.UserDimMemPermissionServiceImpl;
import kd.macc.iba.faf.bservice.perm.service.dto.UserDimMemPermission;

public class DimMemPermissionServiceHelper {

    /**
     * 查询所有的(当前用户)的维度权限
     *
     * @param sysPk  账套id
     */
    public static UserDimMemPermission queryAllDimPerm(Long sysPk) {
        // Only the ledger id reaches the implementation here; no user id is passed.
        return new UserDimMemPermissionServiceImpl(sysPk)
                .queryDimPerm(null);
    }


    /**
     * 查询所有的维度权限
     *
     * @param userId 用户id
     * @param sysPk  账套id
     */
    public static UserDimMemPermission queryAllDimPerm(Long userId, Long sysPk) {
        return new UserDimMemPermissionServiceImpl(sysPk, userId)
                .queryDimPerm(null);
    }

    /**
     * 获取 对用数据和用户的权限
     *
     * @param userId               用户id
     * @param sysPk                账套id
     * @param dimensionMulValues 当前维度可用的内容的id
     * {@link UserDimMemPermission}
     *  没有则查的是全部
     *  有:如果值不为null则查询的是这些id的权限,为null则是全部
     */
    public static UserDimMemPermission queryDimPerm(Long userId, Long sysPk, Set<Object> dimensionMulValues) {
        // The value set is passed through unchanged, so a null set gives the same result as
        // queryAllDimPerm(userId, sysPk).
        return new UserDimMemPermissionServiceImpl(sysPk, userId)
            .queryDimPerm(dimensionMulValues);
    }
}
