/*
 * Keeps a Properties table whose entrySet follows the order in which keys were first put, by
 * recording each key in a linked set beside the inherited hashtable, which still holds the values;
 * entrySet joins the two on every call.
 */
package com.melnodor.liveview.server.core.dashboard.utils;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that list, and store, their entries in the order they were first set.
 */
public class OrderedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private final Set<Object> orderedKeys = new LinkedHashSet<>();

    @Override
    public synchronized Object put(Object key, Object value) {
        // A key put a second time keeps its first position, because the linked set ignores
        // duplicates.
        orderedKeys.add(key);
        return super.put(key, value);
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        Set<Map.Entry<Object, Object>> entries = new LinkedHashSet<>();
        for (Object key : orderedKeys) {
            Object value = super.get(key);
            // A key whose value is no longer in the table is skipped here.
            if (value != null) {
                entries.add(new AbstractMap.SimpleImmutableEntry<>(key, value));
            }
        }
        return Collections.unmodifiableSet(entries);
    }
}
