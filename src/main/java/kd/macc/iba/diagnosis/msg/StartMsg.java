/*
 * Opens the answer to a request: the client shows what follows as one reply.
 */
package kd.macc.iba.diagnosis.msg;

import kd.macc.iba.diagnosis.constant.AgentMsgType;

public class StartMsg extends AgentMsg {

    public StartMsg() {
        super(AgentMsgType.start.getCode());
    }
}
