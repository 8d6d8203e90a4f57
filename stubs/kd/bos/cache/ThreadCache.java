/*
 * Stand-in for the platform's per-thread cache (kd.bos.cache.ThreadCache): values kept for the
 * current thread by key; get makes and keeps the value when the thread has none.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    /** The thread's value under the key; with create, one made by the supplier when there is none. */
    public static Object get(String key, Supplier<?> supplier, boolean create) {
        Map<String, Object> values = VALUES.get();
        Object value = values.get(key);
        if (value == null && create) {
            value = supplier.get();
            values.put(key, value);
        }
        return value;
    }
}
