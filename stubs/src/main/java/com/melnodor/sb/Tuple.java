/*
 * Stand-in for the engine's tuple: one value per field of its schema, typed gets and sets by name,
 * index and field.
 */
package com.melnodor.sb;

import java.util.ArrayList;
import java.util.List;

public class Tuple implements Cloneable {
    /** The tuple of the empty schema. */
    public static final Tuple EMPTY_TUPLE = new Tuple(Schema.EMPTY_SCHEMA);

    private final Schema schema;
    private Object[] values;

    public Tuple(Schema schema) {
        this.schema = schema;
        this.values = new Object[schema.getFieldCount()];
    }

    public Schema getSchema() { return schema; }

    public void clear() {
        values = new Object[schema.getFieldCount()];
    }

    public Tuple copy() {
        Tuple t = new Tuple(schema);
        t.values = values.clone();
        return t;
    }

    @Override
    public Tuple clone() throws CloneNotSupportedException { return copy(); }

    /** A copy that can be changed (every tuple here can be). */
    public Tuple createWritableTuple() { return copy(); }

    private Schema.Field field(Schema.Field f) throws TupleException {
        if (f.getSchema() == schema) {
            return f;
        }
        return schema.getField(f.getName());
    }

    private Schema.Field field(int index) throws TupleException {
        if (index < 0 || index >= values.length) {
            throw new TupleException("field index " + index + " is out of range for " + schema.toHumanString());
        }
        return schema.getField(index);
    }

    // ---- untyped

    public Object getField(Schema.Field f) throws TupleException { return values[field(f).getIndex()]; }
    public Object getField(String name) throws TupleException { return getField(schema.getField(name)); }
    public Object getField(int index) throws TupleException { return getField(field(index)); }

    public boolean isNull(Schema.Field f) throws TupleException { return getField(f) == null; }
    public boolean isNull(String name) throws TupleException { return getField(name) == null; }
    public boolean isNull(int index) throws TupleException { return getField(index) == null; }

    public void setNull(Schema.Field f) throws TupleException { values[field(f).getIndex()] = null; }
    public void setNull(String name) throws TupleException { setNull(schema.getField(name)); }

    public void setField(String name, Object value) throws TupleException { setField(schema.getField(name), value); }
    public void setField(int index, Object value) throws TupleException { setField(field(index), value); }

    /** Sets a value of the field's type; numbers widen where the engine would widen them. */
    public void setField(Schema.Field f, Object value) throws TupleException {
        Schema.Field own = field(f);
        values[own.getIndex()] = value == null ? null : coerce(own, value);
    }

    private static Object coerce(Schema.Field f, Object v) throws TupleException {
        switch (f.getDataType()) {
        case BOOL:
            if (v instanceof Boolean) return v;
            break;
        case INT:
            if (v instanceof Integer) return v;
            if (v instanceof Short || v instanceof Byte) return ((Number) v).intValue();
            break;
        case LONG:
            if (v instanceof Long) return v;
            if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
            break;
        case DOUBLE:
            if (v instanceof Double) return v;
            if (v instanceof Number) return ((Number) v).doubleValue();
            break;
        case STRING:
            if (v instanceof String) return v;
            if (v instanceof CharSequence) return v.toString();
            break;
        case TIMESTAMP:
            if (v instanceof Timestamp) return v;
            if (v instanceof java.util.Date) return new Timestamp((java.util.Date) v);
            break;
        case BLOB:
            if (v instanceof ByteArrayView) return v;
            if (v instanceof byte[]) return ByteArrayView.makeView((byte[]) v);
            break;
        case LIST:
            if (v instanceof List) return new ArrayList<Object>((List<?>) v);
            break;
        case TUPLE:
            if (v instanceof Tuple) return v;
            break;
        default:
            return v;
        }
        throw new TupleException("cannot set field " + f.getName() + " of type " + f.getCompleteDataType()
                + " to a value of " + v.getClass().getName());
    }

    private Object get(Schema.Field f, DataType type) throws TupleException {
        Schema.Field own = field(f);
        if (own.getDataType() != type) {
            throw new TupleException("field " + own.getName() + " has type " + own.getCompleteDataType() + ", not " + type);
        }
        Object v = values[own.getIndex()];
        if (v == null) {
            throw new NullValueException("field " + own.getName() + " is null");
        }
        return v;
    }

    // ---- typed gets

    public boolean getBoolean(Schema.Field f) throws TupleException { return (Boolean) get(f, DataType.BOOL); }
    public boolean getBoolean(String name) throws TupleException { return getBoolean(schema.getField(name)); }
    public boolean getBoolean(int index) throws TupleException { return getBoolean(field(index)); }

    public int getInt(Schema.Field f) throws TupleException { return (Integer) get(f, DataType.INT); }
    public int getInt(String name) throws TupleException { return getInt(schema.getField(name)); }
    public int getInt(int index) throws TupleException { return getInt(field(index)); }

    public long getLong(Schema.Field f) throws TupleException { return (Long) get(f, DataType.LONG); }
    public long getLong(String name) throws TupleException { return getLong(schema.getField(name)); }
    public long getLong(int index) throws TupleException { return getLong(field(index)); }

    public double getDouble(Schema.Field f) throws TupleException { return (Double) get(f, DataType.DOUBLE); }
    public double getDouble(String name) throws TupleException { return getDouble(schema.getField(name)); }

    public String getString(Schema.Field f) throws TupleException { return (String) get(f, DataType.STRING); }
    public String getString(String name) throws TupleException { return getString(schema.getField(name)); }
    public String getString(int index) throws TupleException { return getString(field(index)); }

    public Timestamp getTimestamp(Schema.Field f) throws TupleException { return (Timestamp) get(f, DataType.TIMESTAMP); }
    public Timestamp getTimestamp(String name) throws TupleException { return getTimestamp(schema.getField(name)); }

    public ByteArrayView getBlobBuffer(Schema.Field f) throws TupleException { return (ByteArrayView) get(f, DataType.BLOB); }
    public ByteArrayView getBlobBuffer(String name) throws TupleException { return getBlobBuffer(schema.getField(name)); }

    public Tuple getTuple(Schema.Field f) throws TupleException { return (Tuple) get(f, DataType.TUPLE); }
    public Tuple getTuple(String name) throws TupleException { return getTuple(schema.getField(name)); }
    public Tuple getTuple(int index) throws TupleException { return getTuple(field(index)); }

    @SuppressWarnings("rawtypes")
    public List getList(Schema.Field f) throws TupleException { return (List) get(f, DataType.LIST); }
    @SuppressWarnings("rawtypes")
    public List getList(String name) throws TupleException { return getList(schema.getField(name)); }
    @SuppressWarnings("rawtypes")
    public List getList(int index) throws TupleException { return getList(field(index)); }

    // ---- typed sets

    public void setBoolean(Schema.Field f, boolean v) throws TupleException { setField(f, v); }
    public void setBoolean(String name, boolean v) throws TupleException { setField(name, v); }
    public void setBoolean(int index, boolean v) throws TupleException { setField(index, v); }

    public void setInt(Schema.Field f, int v) throws TupleException { setField(f, v); }
    public void setInt(String name, int v) throws TupleException { setField(name, v); }
    public void setInt(int index, int v) throws TupleException { setField(index, v); }

    public void setLong(Schema.Field f, long v) throws TupleException { setField(f, v); }
    public void setLong(String name, long v) throws TupleException { setField(name, v); }
    public void setLong(int index, long v) throws TupleException { setField(index, v); }

    public void setDouble(Schema.Field f, double v) throws TupleException { setField(f, v); }
    public void setDouble(int index, double v) throws TupleException { setField(index, v); }

    public void setString(Schema.Field f, String v) throws TupleException { setField(f, v); }
    public void setString(String name, String v) throws TupleException { setField(name, v); }
    public void setString(int index, String v) throws TupleException { setField(index, v); }

    public void setTimestamp(Schema.Field f, Timestamp v) throws TupleException { setField(f, v); }
    public void setTimestamp(String name, Timestamp v) throws TupleException { setField(name, v); }
    public void setTimestamp(int index, Timestamp v) throws TupleException { setField(index, v); }

    public void setBlobBuffer(Schema.Field f, ByteArrayView v) throws TupleException { setField(f, v); }
    public void setBlobBuffer(String name, ByteArrayView v) throws TupleException { setField(name, v); }

    public void setTuple(String name, Tuple v) throws TupleException { setField(name, v); }
    public void setTuple(int index, Tuple v) throws TupleException { setField(index, v); }

    public void setList(String name, List<?> v) throws TupleException { setField(name, v); }

    // ---- binary form: per field a null flag, then the value (nested tuples and lists in line)

    /** The length in bytes of the binary form that serialize writes. */
    public int getTupleLength() {
        return toBytes().length;
    }

    /** Writes the binary form into buffer at offset; returns its length. */
    public int serialize(byte[] buffer, int offset) {
        byte[] bytes = toBytes();
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);
        return bytes.length;
    }

    /** Writes the binary form at the output's position; returns its length. */
    public int serialize(com.melnodor.sb.util.ByteOrderedDataOutput out) {
        byte[] bytes = toBytes();
        out.write(bytes);
        return bytes.length;
    }

    private byte[] toBytes() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(bytes)) {
            for (Object v : values) {
                writeValue(out, v);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void writeValue(java.io.DataOutputStream out, Object v) throws java.io.IOException {
        out.writeBoolean(v != null);
        if (v instanceof Tuple) {
            for (Object nested : ((Tuple) v).values) {
                writeValue(out, nested);
            }
        } else if (v instanceof List) {
            out.writeInt(((List<?>) v).size());
            for (Object e : (List<?>) v) {
                writeValue(out, e);
            }
        } else if (v instanceof Boolean) {
            out.writeBoolean((Boolean) v);
        } else if (v instanceof Integer) {
            out.writeInt((Integer) v);
        } else if (v instanceof Long) {
            out.writeLong((Long) v);
        } else if (v instanceof Double) {
            out.writeDouble((Double) v);
        } else if (v instanceof Timestamp) {
            out.writeLong(((Timestamp) v).toMsecs());
        } else if (v != null) {
            byte[] b = v instanceof ByteArrayView ? ((ByteArrayView) v).copyBytes()
                    : v.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tuple && ((Tuple) o).schema.sameFieldTypes(schema)
                && java.util.Arrays.equals(((Tuple) o).values, values);
    }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(values); }

    /** The values separated by delimiter, nulls written as "null". */
    public String toDelimitedString(char delimiter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i > 0 ? String.valueOf(delimiter) : "").append(values[i]);
        }
        return sb.toString();
    }

    /** Comma-separated values, nulls written as "null". */
    public String toString(boolean quoteStrings) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            Object v = values[i];
            if (v instanceof String && quoteStrings) {
                sb.append('"').append(((String) v).replace("\"", "\"\"")).append('"');
            } else if (v instanceof Tuple) {
                sb.append('"').append(((Tuple) v).toString(quoteStrings).replace("\"", "\"\"")).append('"');
            } else {
                sb.append(v);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() { return toString(true); }
}
