/*
 * Makes LRUHashMap usable from several threads: every Map and ConcurrentMap operation takes the
 * same ReentrantLock around the matching LRUHashMap call, so calls from different threads run one
 * at a time. The compound ConcurrentMap methods check and then update under one hold of the lock.
 * That makes each of them atomic with respect to the other methods of this class.
 */
package com.melnodor.liveview.server.core.dashboard.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SynchronizedLRUHashMap<K, V> extends LRUHashMap<K, V> implements ConcurrentMap<K, V> {

    /**
     * A reentrant lock lets a thread that already holds it lock again, which matters if inherited
     * code calls back into these overrides while the lock is held.
     */
    private Lock mutex = new ReentrantLock(); // handle thread safety

    public SynchronizedLRUHashMap(int capacity) {
        super(capacity);
    }

    /**
     * Each override follows the same shape: the lock is taken inside try and released in finally,
     * so an exception from the LRUHashMap call still releases it.
     */
    @Override
    public int size() {
        try {
            mutex.lock();
            return super.size();
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public boolean isEmpty() {
        try {
            mutex.lock();
            return super.isEmpty();
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public boolean containsKey(Object key) {
        try {
            mutex.lock();
            return super.containsKey(key);
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public boolean containsValue(Object value) {
        try {
            mutex.lock();
            return super.containsValue(value);
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public V get(Object key) {
        try {
            mutex.lock();
            return super.get(key);
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public V put(K key, V value) {
        try {
            mutex.lock();
            return super.put(key, value);
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public V remove(Object key) {
        try {
            mutex.lock();
            return super.remove(key);
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        try {
            mutex.lock();
            super.putAll(m);
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public void clear() {
        try {
            mutex.lock();
            super.clear();
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public Set<K> keySet() {
        try {
            mutex.lock();
            return super.keySet();
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public Collection<V> values() {
        try {
            mutex.lock();
            return super.values();
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public Set<java.util.Map.Entry<K, V>> entrySet() {
        try {
            mutex.lock();
            return super.entrySet();
        } finally {
            mutex.unlock();
        }
    }

    /**
     * When the key is absent, this stores the value and returns what super.put returns. When the
     * key is present, the map is left unchanged and the existing value is returned.
     */
    @Override
    public V putIfAbsent(K key, V value) {
        try {
            mutex.lock();
            if (!super.containsKey(key)) {
                return super.put(key, value);
            } else {
                return super.get(key);
            }
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public boolean remove(Object key, Object value) {
        try {
            mutex.lock();
            // Removes only when the key is present and its current value equals the given one, and
            // reports whether it removed.
            if (super.containsKey(key) && super.get(key).equals(value)) {
                super.remove(key);
                return true;
            } else {
                return false;
            }
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        try {
            mutex.lock();
            // The value is swapped only if the current one equals oldValue: with k mapped to "a",
            // replace(k, "a", "b") returns true, while replace(k, "x", "b") returns false and
            // leaves "a".
            if (super.containsKey(key) && super.get(key).equals(oldValue)) {
                super.put(key, newValue);
                return true;
            } else {
                return false;
            }
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public V replace(K key, V value) {
        try {
            mutex.lock();
            // Unlike put, this never adds a missing key: for an absent key it returns null and
            // leaves the map unchanged.
            if (super.containsKey(key)) {
                return super.put(key, value);
            } else {
                return null;
            }
        } finally {
            mutex.unlock();
        }
    }

}
