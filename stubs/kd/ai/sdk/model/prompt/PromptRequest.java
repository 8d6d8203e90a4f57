/*
 * Stand-in for the SDK's prompt request (kd.ai.sdk.model.prompt.PromptRequest): the stored prompt
 * to answer (by number), the user's input, the template variables and the chat session.
 */
package kd.ai.sdk.model.prompt;

import java.util.Map;

public class PromptRequest {

    private boolean stream;
    private String sessionId;
    private String promptNumber;
    private String input;
    private Map<String, String> varParams;

    public static Builder builder() {
        return new Builder();
    }

    public boolean isStream() { return stream; }
    public String getSessionId() { return sessionId; }
    public String getPromptNumber() { return promptNumber; }
    public String getInput() { return input; }
    public Map<String, String> getVarParams() { return varParams; }

    public static class Builder {
        private final PromptRequest request = new PromptRequest();

        public Builder stream(boolean stream) { request.stream = stream; return this; }
        public Builder sessionId(String sessionId) { request.sessionId = sessionId; return this; }
        public Builder promptNumber(String promptNumber) { request.promptNumber = promptNumber; return this; }
        public Builder input(String input) { request.input = input; return this; }
        public Builder varParams(Map<String, String> varParams) { request.varParams = varParams; return this; }
        public PromptRequest build() { return request; }
    }
}
