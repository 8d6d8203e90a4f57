/*
 * An error the agent tells the user in plain text, such as no index found for the question.
 */
package kd.macc.iba.diagnosis.msg;

import kd.macc.iba.diagnosis.constant.AgentMsgType;

public class ErrorMsg extends AgentMsg {

    private String content;

    public ErrorMsg() {
        super(AgentMsgType.error.getCode());
    }

    public ErrorMsg(String content) {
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
