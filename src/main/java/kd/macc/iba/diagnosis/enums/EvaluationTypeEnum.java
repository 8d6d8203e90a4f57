/*
 * How an index's value is judged (commentType): higher is better, lower is better, or not defined.
 */
package kd.macc.iba.diagnosis.enums;

public enum EvaluationTypeEnum {

    HIGHERBETTER("1"),
    LOWERBETTER("2"),
    NODEFINE("0");

    private final String code;

    EvaluationTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
