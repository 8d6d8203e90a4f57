/*
 * An error message with tips.
 */
package kd.macc.iba.diagnosis.msg;

import kd.macc.iba.diagnosis.constant.AgentMsgType;

/**
 * Stays null until setContent is called; it carries the error text and the tips shown under it.
 */
public class ErrorMessageMsg extends AgentMsg {

    private ErrorMessageContent content;

    public ErrorMessageMsg() {
        // Type is fixed to error_message.
        super(AgentMsgType.error_message.getCode());
    }

    public ErrorMessageContent getContent() {
        return content;
    }

    public void setContent(ErrorMessageContent content) {
        this.content = content;
    }
}
