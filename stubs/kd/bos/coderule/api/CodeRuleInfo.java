/*
 * Stand-in for the platform's numbering rule (kd.bos.coderule.api.CodeRuleInfo): an entity's
 * bos_coderule record and the last number made from it.
 */
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final String bizObjectId;
    private String number;

    public CodeRuleInfo(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
