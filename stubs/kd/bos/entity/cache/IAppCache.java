/*
 * Stand-in for an app's cache of the platform (kd.bos.entity.cache.IAppCache): values by key, in
 * memory in this process.
 */
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
