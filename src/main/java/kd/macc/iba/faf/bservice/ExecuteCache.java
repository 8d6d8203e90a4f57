/*
 * Progress of long-running requests, kept by request id for whoever follows them: each save
 * merges the newer report into what earlier saves stored (what it leaves unset is kept, successes
 * add up) and logs it, get reads the merged report, remove forgets it.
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
        ExcuteCacheInfo merged = CACHE.merge(requestId, info, (old, now) -> {
            now.setTaskCount(now.getTaskCount() == 0 ? old.getTaskCount() : now.getTaskCount());
            if (old != now) {
                now.getSuccesses().addAll(0, old.getSuccesses());
            }
            now.setErroMessage(now.getErroMessage() == null ? old.getErroMessage() : now.getErroMessage());
            now.setMessage(now.getMessage() == null ? old.getMessage() : now.getMessage());
            now.setProgress(Math.max(old.getProgress(), now.getProgress()));
            return now;
        });
        logger.info("request {}: {}", requestId, merged);
    }

    public static ExcuteCacheInfo get(String requestId) {
        return CACHE.get(requestId);
    }

    public static void remove(String requestId) {
        CACHE.remove(requestId);
    }
}
