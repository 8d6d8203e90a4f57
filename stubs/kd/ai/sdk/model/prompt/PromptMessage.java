/*
 * Stand-in for one streamed piece of a prompt answer (kd.ai.sdk.model.prompt.PromptMessage):
 * errCode "0" for a good piece, else the error code and message; the model's thinking and the
 * answer text.
 */
package kd.ai.sdk.model.prompt;

public class PromptMessage {

    private String errCode;
    private String errMsg;
    private String llmThink;
    private String llmValue;

    public PromptMessage(String errCode, String errMsg, String llmThink, String llmValue) {
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.llmThink = llmThink;
        this.llmValue = llmValue;
    }

    public String getErrCode() { return errCode; }
    public String getErrMsg() { return errMsg; }
    public String getLlmThink() { return llmThink; }
    public String getLlmValue() { return llmValue; }
}
