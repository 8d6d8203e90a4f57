/*
 * Values kept on this node only (the indexes being clarified in a chat session), as JSON text in
 * the platform's local cache.
 */
package kd.macc.iba.diagnosis.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.SharedCache;

public class DiagnosisLocalCache {

    private static final String REGION = "iba_diagnosis_local";

    private static SharedCache cache() {
        return CacheFactory.getLocalCache(REGION);
    }

    public static void put(String key, Object value) {
        cache().put(key, JSON.toJSONString(value));
    }

    /** The value under the key as a JSON array, empty when there is none. */
    public static JSONArray getJSONArray(String key) {
        String value = cache().get(key);
        return value == null ? new JSONArray() : JSON.parseArray(value);
    }

    public static void remove(String key) {
        cache().remove(key);
    }
}
