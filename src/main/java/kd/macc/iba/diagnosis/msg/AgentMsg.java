/*
 * A message the agent shows in the chat. It is sent and stored as JSON: its type field tells the
 * client how to show it, and each kind adds its content.
 */
package kd.macc.iba.diagnosis.msg;

public abstract class AgentMsg {

    private String type;

    protected AgentMsg(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
