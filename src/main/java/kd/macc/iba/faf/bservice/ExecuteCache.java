/*
 * Progress of long-running requests, kept by request id for whoever follows them: each save
 * replaces the request's report with the newer one (and logs it), get reads the latest, remove
 * forgets it.
 */
package kd.macc.iba.faf.bservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExecuteCache {

    private static final Log logger = LogFactory.getLog(ExecuteCache.class);
    private static final Map<String, ExcuteCacheInfo> CACHE = new ConcurrentHashMap<>();

    public static void save(String requestId, ExcuteCacheInfo info) {
        CACHE.put(requestId, info);
        logger.info("request {}: {}", requestId, info);
    }

    public static ExcuteCacheInfo get(String requestId) {
        return CACHE.get(requestId);
    }

    public static void remove(String requestId) {
        CACHE.remove(requestId);
    }
}
