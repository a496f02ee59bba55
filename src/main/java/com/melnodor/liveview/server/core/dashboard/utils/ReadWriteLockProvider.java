/*
 * Hands out one ReadWriteLock per key, creating it on first request and returning the same lock
 * afterwards; a single mutex guards the key-to-lock map. Under the NONE policy the map is a plain
 * HashMap, and maxSize, unless -1, caps how many locks may exist. Under LRU the map evicts entries
 * itself, so the explicit cap is disabled.
 */
package com.melnodor.liveview.server.core.dashboard.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriteLockProvider<K> {

    public static enum EVICTING_POLICY {
        NONE, LRU
    };

    private Lock lock = new ReentrantLock();
    private Map<K, ReadWriteLock> locks;
    private int maxSize;

    public ReadWriteLockProvider() {
        this(EVICTING_POLICY.NONE, -1);
    }

    public ReadWriteLockProvider(int maxSize) {
        this(EVICTING_POLICY.NONE, maxSize);
    }

    /**
     * Under NONE, -1 means unbounded. LRU rejects -1, hands maxSize to LRUHashMap and stores -1 in
     * the field, so getLock never throws on capacity.
     */
    public ReadWriteLockProvider(EVICTING_POLICY evictingPolicy, int maxSize) {
        if (evictingPolicy == EVICTING_POLICY.NONE) {
            locks = new HashMap<>();
            this.maxSize = maxSize;
        } else {
            if (maxSize == -1) {
                throw new IllegalArgumentException("Invalid max size with " + EVICTING_POLICY.LRU.toString().toLowerCase() + " policy");
            }
            locks = new LRUHashMap<K, ReadWriteLock>(maxSize);
            this.maxSize = -1;
        }
    }

    public ReadWriteLock getLock(K key) {
        try {
            lock.lock();
            ReadWriteLock readWriteLock = locks.get(key);
            if (readWriteLock == null) {
                // Only reached for a new key: with maxSize 2 and two keys held, a third distinct
                // key throws, while asking again for either existing key still succeeds.
                if (maxSize != -1 && locks.size() == maxSize) {
                    throw new IllegalStateException("Maximum capacity of " + maxSize + " reached");
                }
                readWriteLock = new ReentrantReadWriteLock();
                locks.put(key, readWriteLock);
            }
            return readWriteLock;
        } finally {
            lock.unlock();
        }
    }

    public void removeLock(K key) {
        try {
            lock.lock();
            locks.remove(key);
        } finally {
            lock.unlock();
        }
    }
}
