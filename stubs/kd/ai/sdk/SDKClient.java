/*
 * Stand-in for the AI SDK's client (kd.ai.sdk.SDKClient): the prompt service and the agent (flow)
 * service of the platform stand-in.
 */
package kd.ai.sdk;

import kd.ai.sdk.service.AgentService;
import kd.ai.sdk.service.PromptService;

public class SDKClient {

    private final PromptService promptService = new PromptService();
    private final AgentService agentService = new AgentService();

    public static SDKClient create() {
        return new SDKClient();
    }

    public PromptService getPromptService() {
        return promptService;
    }

    public AgentService getAgentService() {
        return agentService;
    }
}
