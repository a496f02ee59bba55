/*
 * Stand-in for the data grid's tuple: values by field name.
 */
package com.tibco.as.space;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Tuple {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public static Tuple create() { return new Tuple(); }

    public Tuple put(String name, Object value) { values.put(name, value); return this; }
    public Tuple putBlob(String name, byte[] value) { values.put(name, value); return this; }

    public Object get(String name) { return values.get(name); }
    public Boolean getBoolean(String name) { return (Boolean) values.get(name); }
    public Character getChar(String name) { return (Character) values.get(name); }
    public Short getShort(String name) { return (Short) values.get(name); }
    public Integer getInt(String name) { return (Integer) values.get(name); }
    public Long getLong(String name) { return (Long) values.get(name); }
    public Float getFloat(String name) { return (Float) values.get(name); }
    public Double getDouble(String name) { return (Double) values.get(name); }
    public String getString(String name) { return (String) values.get(name); }
    public DateTime getDateTime(String name) { return (DateTime) values.get(name); }
    public byte[] getBlob(String name) { return (byte[]) values.get(name); }

    public Tuple copy() {
        Tuple t = new Tuple();
        t.values.putAll(values);
        return t;
    }

    @Override
    public String toString() { return values.toString(); }
}
