/*
 * A clarification card: the indexes ("indicator") or the dimension values ("indicator-query") a
 * user picks from. Its content holds the items and the cachekey of the run that asked.
 */
package kd.macc.iba.diagnosis.msg;

import com.alibaba.fastjson.JSONObject;

import kd.macc.iba.diagnosis.constant.AgentMsgType;

public class IndicatorAgentMsg extends AgentMsg {

    private JSONObject content;

    public IndicatorAgentMsg() {
        super(AgentMsgType.indicator.getCode());
    }

    public JSONObject getContent() {
        return content;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }
}
