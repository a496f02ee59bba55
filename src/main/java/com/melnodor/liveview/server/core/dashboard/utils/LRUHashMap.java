package com.melnodor.liveview.server.core.dashboard.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most capacity entries: adding one more drops the least recently used entry.
 */
public class LRUHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int capacity;

    public LRUHashMap(int capacity) {
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
    }
}
