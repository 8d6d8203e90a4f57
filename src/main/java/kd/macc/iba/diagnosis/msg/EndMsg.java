/*
 * Closes the answer to a request; it is sent on every path.
 */
package kd.macc.iba.diagnosis.msg;

import kd.macc.iba.diagnosis.constant.AgentMsgType;

public class EndMsg extends AgentMsg {

    public EndMsg() {
        super(AgentMsgType.end.getCode());
    }
}
