/*
 * Stand-in for one streamed message of a running flow (kd.ai.sdk.model.agent.AgentMessage): a chat
 * message that a step pushed, or the error that ended the flow.
 */
package kd.ai.sdk.model.agent;

public class AgentMessage {

    private final boolean chat;
    private final Object data;
    private final ErrorData errorData;

    private AgentMessage(boolean chat, Object data, ErrorData errorData) {
        this.chat = chat;
        this.data = data;
        this.errorData = errorData;
    }

    public static AgentMessage chat(String message) {
        return new AgentMessage(true, new ChatData(message), null);
    }

    public static AgentMessage error(String desc) {
        return new AgentMessage(false, null, new ErrorData(desc));
    }

    public boolean isChat() { return chat; }
    public boolean isError() { return errorData != null; }
    public Object getData() { return data; }
    public ErrorData getErrorData() { return errorData; }

    public static class ChatData {
        private final String message;

        public ChatData(String message) { this.message = message; }
        public String getMessage() { return message; }
    }

    public static class ErrorData {
        private final String desc;

        public ErrorData(String desc) { this.desc = desc; }
        public String getDesc() { return desc; }
    }
}
