/*
 * String values shared by the nodes of the diagnosis chat (run ids, per-run caches), kept in the
 * platform's distributed cache. A value set without a time stays until it is replaced or removed.
 */
package kd.macc.iba.diagnosis.cache;

public class IndexRedis {

    public static void set(String key, String value) {
        DistributedCache.getCache().put(key, value);
    }

    public static void set(String key, String value, int timeoutSeconds) {
        DistributedCache.getCache().put(key, value, timeoutSeconds);
    }

    public static String get(String key) {
        return DistributedCache.getCache().get(key);
    }

    public static void remove(String key) {
        DistributedCache.getCache().remove(key);
    }
}
