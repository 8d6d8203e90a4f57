/*
 * Stand-in for the SDK's agent service (kd.ai.sdk): runFlow runs the flow stored under its number
 * (entity gai_flow; entry steps, in order, each a GPT action class with an action name, or a
 * prompt number) on a worker thread and streams back the chat messages its steps push to the
 * session. The flow's variables start as those its session kept (entity gai_flowsession, so a
 * resumed flow has them in another process too), the request's parameters laid over them, with
 * input (the query) and chatSessionId (the request's, or a new one); each step gets them and its
 * output map is laid over them for the next step; the session keeps them when the flow ends. A
 * prompt step answers through the prompt service stand-in with the variables and puts the answer
 * under prompt_output. A failing step, an unknown flow or a stop ends the stream: the first two
 * with an error message.
 */
package kd.ai.sdk.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import kd.ai.gai.ChatSessions;
import kd.ai.httpsse.core.BlockingIterator;
import kd.ai.sdk.model.agent.AgentMessage;
import kd.ai.sdk.model.agent.RunFlowRequest;
import kd.ai.sdk.model.prompt.PromptMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AgentService {

    public Stream<AgentMessage> runFlow(RunFlowRequest request) {
        BlockingIterator<AgentMessage> stream = new BlockingIterator<>();
        DynamicObject flow = BusinessDataServiceHelper.loadSingle("gai_flow",
                new QFilter("number", "=", request.getFlowNumber()).toArray());
        if (flow == null) {
            stream.put(AgentMessage.error("no flow numbered " + request.getFlowNumber()));
            stream.finish();
        } else {
            String sessionId = request.getSessionId() == null || request.getSessionId().isEmpty()
                    ? UUID.randomUUID().toString().replace("-", "") : request.getSessionId();
            DynamicObject kept = BusinessDataServiceHelper.loadSingle("gai_flowsession",
                    new QFilter("sessionid", "=", sessionId).toArray());
            Map<String, String> variables = new LinkedHashMap<>();
            if (kept != null) {
                variables.putAll(JSON.parseObject(kept.getString("variables"), new TypeReference<Map<String, String>>() { }));
            } else {
                kept = BusinessDataServiceHelper.newDynamicObject("gai_flowsession");
                kept.set("sessionid", sessionId);
            }
            DynamicObject session = kept;
            if (request.getParams() != null) {
                variables.putAll(request.getParams());
            }
            variables.put("input", request.getQuery());
            variables.put("chatSessionId", sessionId);
            List<DynamicObject> steps = flow.getDynamicObjectCollection("steps").stream()
                    .sorted(Comparator.comparingInt(step -> step.getInt("seq"))).collect(Collectors.toList());
            RequestContext context = RequestContext.get();
            ChatSessions.listen(sessionId, message -> stream.put(AgentMessage.chat(message)));
            Thread worker = new Thread(() -> {
                RequestContext.set(context);
                try {
                    for (DynamicObject step : steps) {
                        if (ChatSessions.isStopped(sessionId)) {
                            break;
                        }
                        Map<String, String> output = runStep(step, new HashMap<>(variables));
                        if (output != null) {
                            variables.putAll(output);
                        }
                    }
                    session.set("variables", JSON.toJSONString(variables));
                    SaveServiceHelper.save(new DynamicObject[]{session});
                } catch (Throwable e) {
                    stream.put(AgentMessage.error(String.valueOf(e.getMessage() != null ? e.getMessage() : e)));
                } finally {
                    ChatSessions.unlisten(sessionId);
                    stream.finish();
                }
            }, "flow-" + request.getFlowNumber());
            worker.setDaemon(true);
            worker.start();
        }
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(stream, Spliterator.ORDERED), false);
    }

    private static Map<String, String> runStep(DynamicObject step, Map<String, String> variables) throws ReflectiveOperationException {
        String actionClass = step.getString("actionclass");
        if (actionClass != null && !actionClass.isEmpty()) {
            IGPTAction action = (IGPTAction) Class.forName(actionClass).getConstructor().newInstance();
            return action.invokeAction(step.getString("actionname"), variables);
        }
        PromptMessage answer = PromptService.answer(step.getString("promptnumber"), variables.get("input"), variables);
        if (!"0".equals(answer.getErrCode())) {
            throw new IllegalStateException("prompt " + step.getString("promptnumber") + ": " + answer.getErrMsg());
        }
        Map<String, String> output = new HashMap<>();
        output.put("prompt_output", answer.getLlmValue());
        return output;
    }
}
