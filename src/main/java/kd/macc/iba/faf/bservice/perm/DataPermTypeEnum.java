/*
 * Pairs each member data-permission type with its stored text code and resolves a code back to its
 * constant.
 */
package kd.macc.iba.faf.bservice.perm;

/**
 * 维度成员的数据权限类型
 */
public enum DataPermTypeEnum {
    /** 全部成员 */
    ALL("1"),
    /** 仅汇总（不区分成员） */
    SUMMARY("2"),
    /** 仅指定成员 */
    MEMBER_ONLY("3"),
    /** 指定成员及汇总 */
    MEMBER_AND_SUMMARY("4");

    private final String code;

    DataPermTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 可传枚举或编码
     */
    public boolean eq(Object type) {
        // True for the same constant or its exact code string, so ALL.eq("1") holds while
        // ALL.eq(1) is false because an Integer never equals a String.
        return this == type || code.equals(type);
    }

    public static DataPermTypeEnum getEnum(String code) {
        // Linear scan; an unknown or null code returns null, so callers must check the result.
        for (DataPermTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
