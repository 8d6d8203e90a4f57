/*
 * Part of the stand-in for the ai/gai app: the chat sessions of this process. A running flow
 * listens on its session for the messages its steps push; a stop marks the session so that its
 * running flow ends before its next step.
 */
package kd.ai.gai;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class ChatSessions {

    private static final Map<String, Consumer<String>> LISTENERS = new ConcurrentHashMap<>();
    private static final Set<String> STOPPED = ConcurrentHashMap.newKeySet();

    public static void listen(String sessionId, Consumer<String> listener) {
        STOPPED.remove(sessionId);
        LISTENERS.put(sessionId, listener);
    }

    public static void unlisten(String sessionId) {
        LISTENERS.remove(sessionId);
    }

    /** Hands a pushed message to the flow running on the session, if one is. */
    public static void deliver(String sessionId, String message) {
        Consumer<String> listener = LISTENERS.get(sessionId);
        if (listener != null) {
            listener.accept(message);
        }
    }

    /** Marks the session stopped; true when a flow was running on it. */
    public static boolean stop(String sessionId) {
        STOPPED.add(sessionId);
        return LISTENERS.containsKey(sessionId);
    }

    public static boolean isStopped(String sessionId) {
        return STOPPED.contains(sessionId);
    }
}
