/*
 * The diagnosis chat's region of the platform's distributed cache.
 */
package kd.macc.iba.diagnosis.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.SharedCache;

public class DistributedCache {

    private static final String REGION = "iba_diagnosis";

    public static SharedCache getCache() {
        return CacheFactory.getDistributedCache(REGION);
    }
}
