/*
 * Stand-in for the ai/gai app's chat service (GaiService). stopChat({sessionId}) stops the flow
 * running on the session before its next step and answers {sessionId, stopped}, stopped telling
 * whether a flow was running. chat({sessionId, message: {skillId, inputParams, query}}) runs the
 * flow stored under the skill id (see kd.ai.sdk.service.AgentService) and answers the messages its
 * steps pushed as a JSON array, or {error} when it failed.
 */
package kd.ai.gai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.sdk.model.agent.AgentMessage;
import kd.ai.sdk.model.agent.RunFlowRequest;
import kd.ai.sdk.service.AgentService;

public class GaiServiceImpl {

    public String stopChat(String paramJson) {
        String sessionId = JSON.parseObject(paramJson).getString("sessionId");
        JSONObject result = new JSONObject();
        result.put("sessionId", sessionId);
        result.put("stopped", sessionId != null && ChatSessions.stop(sessionId));
        return result.toJSONString();
    }

    public String chat(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        JSONObject message = param.getJSONObject("message");
        Map<String, String> params = new HashMap<>();
        JSONObject inputParams = message.getJSONObject("inputParams");
        if (inputParams != null) {
            inputParams.forEach((key, value) -> params.put(key, value == null ? null : value.toString()));
        }
        RunFlowRequest request = RunFlowRequest.builder().sessionId(param.getString("sessionId"))
                .flowNumber(message.getString("skillId")).query(message.getString("query")).params(params).build();
        JSONArray messages = new JSONArray();
        for (AgentMessage agentMessage : (Iterable<AgentMessage>) new AgentService().runFlow(request)::iterator) {
            if (agentMessage.isError()) {
                JSONObject error = new JSONObject();
                error.put("error", agentMessage.getErrorData().getDesc());
                return error.toJSONString();
            }
            messages.add(((AgentMessage.ChatData) agentMessage.getData()).getMessage());
        }
        return messages.toJSONString();
    }
}
