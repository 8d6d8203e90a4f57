/*
 * Stand-in for the platform's cache factory (kd.bos.cache): the distributed cache and the local
 * cache by region name. In this process both are the same kind of in-memory region. The common
 * cache factory hands out the temporary file cache.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final Map<String, SharedCache> DISTRIBUTED = new ConcurrentHashMap<>();
    private static final Map<String, SharedCache> LOCAL = new ConcurrentHashMap<>();
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static SharedCache getDistributedCache(String region) {
        return DISTRIBUTED.computeIfAbsent(region, r -> new SharedCache());
    }

    public static SharedCache getLocalCache(String region) {
        return LOCAL.computeIfAbsent(region, r -> new SharedCache());
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /** The shared cache of a region; the stand-in keeps it in this process. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return DistributeSessionlessCache.of(region);
    }
}
