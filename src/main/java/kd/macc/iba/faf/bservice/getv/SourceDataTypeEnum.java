/*
 * Lists the source data types by their stored codes "0", "1" and "2", under the field name
 * "sourcedatatype".
 */
package kd.macc.iba.faf.bservice.getv;

import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.enums.FAFCodeEnum;

public enum SourceDataTypeEnum implements FAFCodeEnum {
    JOIN_TABLE("0"),
    QING_MODELER("1"),
    CHAT_BI("2");
    public static final String fieldname = "sourcedatatype";
    private final String code;

    SourceDataTypeEnum(String code) {
        this.code = code;
    }

    public static SourceDataTypeEnum getEnum(Object code) {
        for (SourceDataTypeEnum value : values()) {
            // The lookup uses String.equals, so only a matching String code succeeds. An Integer 0
            // or null matches nothing and reaches the exception.
            if (value.getCode().equals(code)){
                return value;
            }
        }
        throw new KDBizException(String.format("%s not define %s.",SourceDataTypeEnum.class.getName(),code));
    }

    public String getCode() {
        return code;
    }
}
