/*
 * Stand-in for a query on a key of a managed class (see ManagedObject for what the memory
 * holds): finds the objects of the class whose key fields equal the defined values, and can
 * create the object when the key is unique and none has them (through the constructor whose
 * parameters are annotated with @KeyField).
 */
package com.kabira.platform;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;

public class KeyQuery<T> {
    private final Class<T> klass;
    private final Key key;
    private KeyFieldValueList values = new KeyFieldValueList();

    KeyQuery(Class<T> klass, String keyName) {
        this.klass = klass;
        for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
            Key k = c.getAnnotation(Key.class);
            if (k != null && k.name().equals(keyName)) {
                this.key = k;
                return;
            }
        }
        throw new IllegalArgumentException(klass.getName() + " has no key " + keyName);
    }

    public void setQueryScope(QueryScope scope) {
        // a node alone: every scope sees the same objects
    }

    public void defineQuery(KeyFieldValueList values) {
        if (!values.values.keySet().equals(new HashSet<>(Arrays.asList(key.fields())))) {
            throw new IllegalArgumentException("key " + key.name() + " has the fields " + Arrays.toString(key.fields())
                    + ", not " + values.values.keySet());
        }
        this.values = values;
    }

    public T getSingleResult(LockMode lockMode) {
        List<T> found = getResults(lockMode);
        return found.isEmpty() ? null : found.get(0);
    }

    public List<T> getResults(LockMode lockMode) {
        List<T> found = new ArrayList<>();
        for (T o : ManagedObject.extent(klass, QueryScope.QUERY_LOCAL, lockMode)) {
            if (matches(o)) {
                found.add(o);
            }
        }
        return found;
    }

    public T getOrCreateSingleResult(LockMode lockMode, KeyFieldValueList additional) {
        T found = getSingleResult(lockMode);
        if (found != null) {
            return found;
        }
        if (!key.unique()) {
            throw new IllegalStateException("key " + key.name() + " is not unique: cannot create by it");
        }
        try {
            for (Constructor<?> c : klass.getDeclaredConstructors()) {
                Parameter[] ps = c.getParameters();
                Object[] args = new Object[ps.length];
                boolean all = ps.length > 0;
                for (int i = 0; i < ps.length && all; i++) {
                    KeyField kf = ps[i].getAnnotation(KeyField.class);
                    all = kf != null && (values.values.containsKey(kf.fieldName())
                            || additional != null && additional.values.containsKey(kf.fieldName()));
                    if (all) {
                        args[i] = values.values.containsKey(kf.fieldName()) ? values.values.get(kf.fieldName())
                                : additional.values.get(kf.fieldName());
                    }
                }
                if (all) {
                    c.setAccessible(true);
                    return klass.cast(ManagedObject.keep(c.newInstance(args)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create a " + klass.getName() + ": " + e, e);
        }
        throw new IllegalStateException(klass.getName() + " has no constructor with @KeyField parameters");
    }

    private boolean matches(Object o) {
        for (Map.Entry<String, Object> e : values.values.entrySet()) {
            if (!Objects.equals(fieldValue(o, e.getKey()), e.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static Object fieldValue(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(o.getClass().getName() + " has no field " + name);
    }
}
