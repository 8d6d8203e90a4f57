/*
 * Stand-in for the platform's pair (kd.bos.util.Pair): two values, a key and a value.
 */
package kd.bos.util;

public class Pair<K, V> {

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
