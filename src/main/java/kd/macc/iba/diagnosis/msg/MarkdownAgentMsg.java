/*
 * A markdown text message.
 */
package kd.macc.iba.diagnosis.msg;

import kd.macc.iba.diagnosis.constant.AgentMsgType;

public class MarkdownAgentMsg extends AgentMsg {

    /**
     * Null after the no-argument constructor until setContent runs.
     */
    private String content;

    public MarkdownAgentMsg() {
        super(AgentMsgType.markdown.getCode());
    }

    public MarkdownAgentMsg(String content) {
        // Calls the no-argument constructor first so the markdown type is set before the content
        // is stored.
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
