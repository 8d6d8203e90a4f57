/*
 * Maps include and exclude to their stored codes and back.
 */
package kd.macc.iba.faf.bservice.perm;

/**
 * 成员范围的权限类型：包含或排除所列成员
 */
public enum PermissionTypeEnum {
    IN("1"),
    NOT_IN("2");

    private final String code;

    PermissionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Accepts either the constant or its code string; NOT_IN.eq("2") is true.
     */
    public boolean eq(Object type) {
        return this == type || code.equals(type);
    }

    /**
     * Unknown or null codes give null.
     */
    public static PermissionTypeEnum getEnum(String code) {
        for (PermissionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
