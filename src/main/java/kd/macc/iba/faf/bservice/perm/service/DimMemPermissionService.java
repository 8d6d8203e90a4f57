/*
 * Contract for services that supply dimension-member permission data, plus shared helpers that
 * resolve a user's groups and roles. The two queryDataSet defaults throw, so an implementation
 * must override whichever variant its callers use. The group and role helpers accept a user id as
 * either Long or String.
 */
package kd.macc.iba.faf.bservice.perm.service;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.service.UserGroupService;
import kd.bos.service.ServiceFactory;

public interface DimMemPermissionService {

    /**
     * 获取 维度成员权限数据，重复的可以去除
     * 含 维度id，用户id，操作权限，数据权限类型，数据范围值，数据范围多值等
     */
    default DataSet queryDataSet() {
        // Throws a KDBizException naming the concrete class, which makes a missing override
        // visible at runtime instead of returning an empty result.
        throw new KDBizException(this.getClass().getName()+" not Override queryDataSet.");
    }

    /**
     * 获取 维度成员权限数据，重复的可以去除
     * 含 维度id，用户id，操作权限，数据权限类型，数据范围值，数据范围多值等
     *
     * @param dimList 需要查询成员权限 的维度集合 不能为null
     */
    default DataSet queryDataSet(Set<Object> dimList) {
        throw new KDBizException(this.getClass().getName()+" not Override queryDataSet.");
    }

    default Set<String> getUsrgrp(Object userId){
        // A String id is parsed to Long and anything else is cast. An id of another type therefore
        // fails with ClassCastException.
        Long userPk = userId instanceof String ? Long.valueOf(String.valueOf(userId)) : (Long)userId;
        Map<Long, Set<Long>> uIdGrpIdSetMap = UserGroupService.getUIdGrpIdSetMap(Collections.singleton(userPk));
        // Group ids come back as strings. A user with no groups gets an empty set, not null.
        return uIdGrpIdSetMap.getOrDefault(userPk, Collections.emptySet())
                .stream().map(String::valueOf).collect(Collectors.toSet());
    }

    default Set<String> getRole(Object userId) {
        Long userPk = userId instanceof String ? Long.valueOf(String.valueOf(userId)) : (Long)userId;
        // Roles are fetched through the platform PermissionService obtained from ServiceFactory,
        // and its set is returned as is.
        PermissionService permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
        return permissionService.getRolesByUser(userPk);
    }
}
