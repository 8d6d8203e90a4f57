/*
 * Stand-in for the platform's cache factory (kd.bos.cache.CacheFactory): the caches of this process.
 */
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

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
