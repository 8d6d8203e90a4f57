/*
 * Maps each grant-object kind (user, user group, role) to its entity code and resolves codes back
 * to constants.
 */
package kd.macc.iba.faf.bservice.perm;

/**
 * 权限方案的授权对象类型：用户、用户组、角色
 */
public enum PermObjectTypeEnum {
    BOS_USER("bos_user"),
    BOS_USRGRP("bos_usergroup"),
    PERM_ROLE("perm_role");

    private final String code;

    PermObjectTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matches the constant itself or its code text, e.g. BOS_USER.eq("bos_user") is true.
     */
    public boolean eq(Object type) {
        return this == type || code.equals(type);
    }

    /**
     * Returns null for any code outside the three listed.
     */
    public static PermObjectTypeEnum getEnum(String code) {
        for (PermObjectTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
