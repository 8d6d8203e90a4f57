/*
 * Stand-in for the platform's cache factory (kd.bos.cache): the distributed cache and the local
 * cache by region name. In this process both are the same kind of in-memory region.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final Map<String, SharedCache> DISTRIBUTED = new ConcurrentHashMap<>();
    private static final Map<String, SharedCache> LOCAL = new ConcurrentHashMap<>();

    public static SharedCache getDistributedCache(String region) {
        return DISTRIBUTED.computeIfAbsent(region, r -> new SharedCache());
    }

    public static SharedCache getLocalCache(String region) {
        return LOCAL.computeIfAbsent(region, r -> new SharedCache());
    }
}
