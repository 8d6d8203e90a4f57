/*
 * The kind of a chat history row (iba_chathistorywf entry field msgtype), stored as its value.
 */
package kd.macc.iba.diagnosis.enums;

public enum MsgTypeEnum {

    QUESTION("question"),
    FOLLOW_UP("follow_up"),
    ANSWER("answer"),
    CANCEL("cancel"),
    INDEX_CLARIFY("index_clarify"),
    DIMENSION_CLARIFY("dimension_clarify"),
    CLARIFY_RESULT("clarify_result"),
    METHOD_PARAM("method_param"),
    DATA_QUERY("data_query");

    private final String value;

    MsgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type stored as this value, or null for an empty or unknown value. */
    public static MsgTypeEnum getByValue(String value) {
        for (MsgTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
