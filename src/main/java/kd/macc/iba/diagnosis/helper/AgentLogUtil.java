/*
 * The agent's step log of a chat session: each entry names the session, the step and the data the
 * step worked on, written to the log.
 */
package kd.macc.iba.diagnosis.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AgentLogUtil {

    private static final Log log = LogFactory.getLog(AgentLogUtil.class);

    private AgentLogUtil() {
    }

    public static void addLog(String chatSessionId, String taskName, String jsonData) {
        log.info("<agentlog> session: {}, step: {}, data: {}", chatSessionId, taskName, jsonData);
    }
}
