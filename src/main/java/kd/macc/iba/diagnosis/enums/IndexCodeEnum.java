/*
 * The result code ("code") a clarification action hands back to the agent flow, which goes on
 * with the run on success and ends it on error.
 */
package kd.macc.iba.diagnosis.enums;

public enum IndexCodeEnum {

    SUCCESS("200"),
    ERROR("500");

    private final String code;

    IndexCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
