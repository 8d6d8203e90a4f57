/*
 * Stand-in for the platform's session manager (kd.bos.session.SessionManager): each global session
 * gets one random CSRF token, kept in memory for the life of the process.
 */
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

    private static final Map<String, String> CSRF_TOKENS = new ConcurrentHashMap<>();

    public static String getCSRFTokenValue(String globalSessionId) {
        return CSRF_TOKENS.computeIfAbsent(String.valueOf(globalSessionId), id -> UUID.randomUUID().toString().replace("-", ""));
    }
}
