/*
 * Reads a text value of the app's cache (the IBA app cache) by key.
 */
package kd.macc.iba.helper;

import kd.bos.entity.cache.AppCache;

public class AppCacheServiceHelper {

    public static String get(String key) {
        return AppCache.get("IBA").get(key, String.class);
    }
}
