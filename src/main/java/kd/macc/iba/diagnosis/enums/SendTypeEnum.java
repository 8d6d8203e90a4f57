/*
 * How a chat's answers are sent back; stored as the chat history's sendtype.
 */
package kd.macc.iba.diagnosis.enums;

public enum SendTypeEnum {

    QING("qing");

    private final String type;

    SendTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
