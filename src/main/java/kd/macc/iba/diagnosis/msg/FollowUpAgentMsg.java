/*
 * The "you may also ask" message of a run: its content holds the run id and the question it
 * follows.
 */
package kd.macc.iba.diagnosis.msg;

import com.alibaba.fastjson.JSONObject;

public class FollowUpAgentMsg extends AgentMsg {

    private JSONObject content;

    public FollowUpAgentMsg() {
        super("follow_up");
    }

    public JSONObject getContent() {
        return content;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }
}
