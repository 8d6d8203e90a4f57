/*
 * Enable states as ints, disable 0 and enable 1; getCodeString gives them as "0" or "1".
 */
package kd.macc.iba.faf.enums;

/**
 * 启用状态
 */
public enum EnableStatusEnum {

    disable(0),
    enable(1),
    ;

    private final int code;

    EnableStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getCodeString() {
        return String.valueOf(code);
    }
}
