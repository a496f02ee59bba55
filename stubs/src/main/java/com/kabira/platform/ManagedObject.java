/*
 * Stand-in for the transactional memory's managed objects. Transactional memory is on only when
 * the node name property com.kabira.platform.node.name is set; this JVM is then a node alone,
 * whose shared memory holds the objects that the stand-in itself created
 * (KeyQuery.getOrCreateSingleResult) until they are deleted. Objects of managed classes built with
 * new stay plain Java objects, which no extent or query finds. Off, the memory is empty and
 * creating an object in it is refused. No class is partitioned on a node alone.
 */
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ManagedObject {
    private static final List<Object> MEMORY = new CopyOnWriteArrayList<>();

    static boolean isOn() {
        return System.getProperty("com.kabira.platform.node.name") != null;
    }

    static <T> T keep(T object) {
        if (!isOn()) {
            throw new IllegalStateException("transactional memory is off: com.kabira.platform.node.name is not set");
        }
        MEMORY.add(object);
        return object;
    }

    public static <T> Iterable<T> extent(Class<T> klass, QueryScope scope, LockMode lockMode) {
        List<T> found = new ArrayList<>();
        for (Object o : MEMORY) {
            if (klass.isInstance(o)) {
                found.add(klass.cast(o));
            }
        }
        return found;
    }

    public static boolean isPartitioned(Class<?> klass) {
        return false;
    }

    /** Removes the object from the memory; a null or plain object is left as it is. */
    public static void delete(Object object) {
        MEMORY.remove(object);
    }
}
