/*
 * A plain text message.
 */
package kd.macc.iba.diagnosis.msg;

import kd.macc.iba.diagnosis.constant.AgentMsgType;

public class TextAgentMsg extends AgentMsg {

    /**
     * Stays null if the no-argument constructor is used.
     */
    private String content;

    public TextAgentMsg() {
        super(AgentMsgType.text.getCode());
    }

    public TextAgentMsg(String content) {
        // Delegating to the no-argument constructor sets the text type, so both constructors give
        // the same type.
        this();
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
