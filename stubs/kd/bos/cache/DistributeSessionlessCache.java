/*
 * Stand-in for the platform's shared (distributed) cache (kd.bos.cache.DistributeSessionlessCache):
 * text values by key in one region, kept in memory in this process.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private static final Map<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    static DistributeSessionlessCache of(String region) {
        return REGIONS.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
