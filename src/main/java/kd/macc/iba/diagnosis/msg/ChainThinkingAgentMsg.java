/*
 * A thinking-chain message: its content holds des, isFold, finished and the chains (see
 * ChainThinkInfo.buildAgentMsg).
 */
package kd.macc.iba.diagnosis.msg;

import com.alibaba.fastjson.JSONObject;

import kd.macc.iba.diagnosis.constant.AgentMsgType;

public class ChainThinkingAgentMsg extends AgentMsg {

    private JSONObject content;

    public ChainThinkingAgentMsg() {
        super(AgentMsgType.chain_thinking.getCode());
    }

    public JSONObject getContent() {
        return content;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }
}
