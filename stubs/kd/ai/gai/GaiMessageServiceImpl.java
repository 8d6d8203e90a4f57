/*
 * Stand-in for the ai/gai app's message service (GaiMessageService): pushMessage prints the pushed
 * chat message to stdout, as a chat client would show it, and hands it to the flow running on the
 * session. The push payload is {actionList: [{type: chat, data: {message}}], time}. Answers 0.
 */
package kd.ai.gai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class GaiMessageServiceImpl {

    public int pushMessage(String chatSessionId, String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        for (Object item : param.getJSONArray("actionList")) {
            JSONObject action = (JSONObject) item;
            if ("chat".equals(action.getString("type"))) {
                String message = action.getJSONObject("data").getString("message");
                System.out.println("[push " + chatSessionId + "] " + message);
                ChatSessions.deliver(chatSessionId, message);
            }
        }
        return 0;
    }
}
