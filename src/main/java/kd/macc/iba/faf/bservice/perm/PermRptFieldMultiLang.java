/*
 * Derives report column keys from the constant names.
 */
package kd.macc.iba.faf.bservice.perm;

/**
 * 维度成员权限报表的列：方案、用户、用户组、角色各有编码列和名称列，其余为单列
 */
public enum PermRptFieldMultiLang {
    schema,
    user,
    usgrp,
    role,
    dimension,
    datapermtype,
    permissiontype,
    datascopev;

    public String getCode() {
        return name();
    }

    /**
     * For user this gives "usernumber", and getNameCode gives "username".
     */
    public String getNumberCode() {
        return name() + "number";
    }

    public String getNameCode() {
        return name() + "name";
    }
}
