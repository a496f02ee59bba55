/*
 * Stand-in for the engine's key and value pair.
 */
package com.melnodor.sb.util;

public class Pair<K, V> {
    /** The key and the value under the names some callers use. */
    public final K first;
    public final V second;

    public Pair(K key, V value) {
        this.first = key;
        this.second = value;
    }

    public K getKey() { return first; }
    public V getValue() { return second; }

    @Override
    public String toString() { return first + "=" + second; }
}
