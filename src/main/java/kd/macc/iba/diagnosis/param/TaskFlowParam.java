/*
 * The run a flow step works for, as the agent flow hands it to every action: the chat
 * (identifyType), the session, the run and the user's question.
 */
package kd.macc.iba.diagnosis.param;

import java.util.Map;

public class TaskFlowParam {

    private final String identifyType;
    private final String chatSessionId;
    private final String runId;
    private final String userInput;

    public TaskFlowParam(Map<String, String> inputParam) {
        this(inputParam.get("identifyType"), inputParam.get("chatSessionId"), inputParam.get("runId"),
                inputParam.get("userInput"));
    }

    public TaskFlowParam(String identifyType, String chatSessionId, String runId, String userInput) {
        this.identifyType = identifyType;
        this.chatSessionId = chatSessionId;
        this.runId = runId;
        this.userInput = userInput;
    }

    public String getIdentifyType() {
        return identifyType;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public String getRunId() {
        return runId;
    }

    public String getUserInput() {
        return userInput;
    }
}
