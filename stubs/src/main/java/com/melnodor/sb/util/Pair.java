/*
 * Stand-in for the engine's key and value pair.
 */
package com.melnodor.sb.util;

public class Pair<K, V> {
    private final K key;
    private final V value;
    /** The key and the value under the names some callers use. */
    public final K first;
    public final V second;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
        this.first = key;
        this.second = value;
    }

    public K getKey() { return key; }
    public V getValue() { return value; }

    @Override
    public String toString() { return key + "=" + value; }
}
