/*
 * A message of a given type (text, progress, card...) with free content and an inline style, sent
 * to one agent session.
 */
package kd.macc.iba.diagnosis.msg;

import java.util.Map;

public class ContentMsg extends AgentMsg {

    private String agentSessionId;

    private Object content;

    private Map<String, String> style;

    public ContentMsg() {
        super(null);
    }

    public String getAgentSessionId() {
        return agentSessionId;
    }

    public void setAgentSessionId(String agentSessionId) {
        this.agentSessionId = agentSessionId;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public Map<String, String> getStyle() {
        return style;
    }

    public void setStyle(Map<String, String> style) {
        this.style = style;
    }
}
