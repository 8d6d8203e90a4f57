/*
 * Tells the client that the user stopped the running chat.
 */
package kd.macc.iba.diagnosis.msg;

import kd.macc.iba.diagnosis.constant.AgentMsgType;

public class StopMsg extends AgentMsg {

    public StopMsg() {
        super(AgentMsgType.stop.getCode());
    }
}
