/*
 * Collects a streamed model reply, keeping the thinking text apart from the answer text and
 * calling hooks as chunks arrive. The first chunk with empty thinking closes the thinking phase
 * for good; later thinking chunks are ignored, but answer chunks keep accumulating. The hooks do
 * nothing here, so subclasses override them. State is never reset, so each stream needs a new
 * instance.
 */
package kd.macc.iba.diagnosis.chat;

import java.util.function.Consumer;

import kd.ai.sdk.model.prompt.PromptMessage;
import kd.bos.dataentity.utils.StringUtils;

public class PromptMessageCallback implements Consumer<PromptMessage> {

    private boolean thinkFinished;

    private final StringBuilder sbThink = new StringBuilder(256);

    private final StringBuilder sbMessage = new StringBuilder(256);


    @Override
    public void accept(PromptMessage promptMessage) {
        String llmThink = promptMessage.getLlmThink();
        if (StringUtils.isEmpty(llmThink)) {
            // If the very first chunk has no thinking, onLlmThinkFinished fires right away and
            // getThink stays empty; it never fires more than once per instance.
            if (!thinkFinished) {
                // 第一次收到空的llm_think, 标识大模型思考结束
                thinkFinished = true;
                onLlmThinkFinished();
            }
        } else if (!thinkFinished) {
            // 思考未结束时收到非空的llm_think, 累积思考内容
            sbThink.append(llmThink);
            onLlmThink(llmThink);
        }
        String llmMessage = promptMessage.getLlmValue();
        if (StringUtils.isNotEmpty(llmMessage)) {
            // 收到非空的llm_message, 标识大模型返回消息
            sbMessage.append(llmMessage);
            onLlmMessage(llmMessage);
        }
    }

    public void onLlmThink(String llmThink) {
    }

    public void onLlmThinkFinished() {
    }

    public void onLlmMessage(String llmMessage) {
    }

    public String getThink() {
        return sbThink.toString();
    }

    public String getMessage() {
        return sbMessage.toString();
    }

}
