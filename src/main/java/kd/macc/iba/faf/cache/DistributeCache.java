/*
 * Wraps the platform's distributed sessionless cache for one module and exposes plain string put
 * and get.
 */
package kd.macc.iba.faf.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 分布式缓存：一个缓存模块的文本值
 */
public class DistributeCache {

    private final DistributeSessionlessCache cache;

    /**
     * Private so instances come only from getCache; each call makes a new wrapper, with the
     * underlying cache chosen by module name.
     */
    private DistributeCache(String module) {
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(module);
    }

    public static DistributeCache getCache(String module) {
        return new DistributeCache(module);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public String get(String key) {
        return cache.get(key);
    }
}
