/*
 * Stand-in for a region of the platform's cache (kd.bos.cache): string values and string lists by
 * key, each with an optional time to live in seconds. It lives in memory in this process; an entry
 * past its time reads as absent.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SharedCache {

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private static final class Entry {
        private final Object value;
        private final long expiresAt;

        private Entry(Object value, int timeoutSeconds) {
            this.value = value;
            this.expiresAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        }
    }

    public void put(String key, String value) {
        put(key, value, 0);
    }

    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, new Entry(value, timeoutSeconds));
    }

    public String get(String key) {
        Object value = live(key);
        return value instanceof String ? (String) value : null;
    }

    public void remove(String... keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }

    /** Appends the values to the list under the key (a new list when there is none) and renews its time. */
    @SuppressWarnings("unchecked")
    public synchronized void addList(String key, String[] values, int timeoutSeconds) {
        Object current = live(key);
        List<String> list = current instanceof List ? new ArrayList<>((List<String>) current) : new ArrayList<>();
        list.addAll(Arrays.asList(values));
        entries.put(key, new Entry(list, timeoutSeconds));
    }

    /** The list under the key in the order it was added, or null when there is none. */
    @SuppressWarnings("unchecked")
    public String[] getList(String key) {
        Object value = live(key);
        return value instanceof List ? ((List<String>) value).toArray(new String[0]) : null;
    }

    private Object live(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt < System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }
}
