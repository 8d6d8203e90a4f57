/*
 * The types of the messages the agent shows in the chat; the code is the message's type field.
 */
package kd.macc.iba.diagnosis.constant;

public enum AgentMsgType {

    text("text"),
    markdown("markdown"),
    chain_thinking("chain_thinking"),
    indicator("indicator"),
    error_message("ErrorMessage"),
    start("start"),
    end("end"),
    stop("stop"),
    error("error");

    private final String code;

    AgentMsgType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
