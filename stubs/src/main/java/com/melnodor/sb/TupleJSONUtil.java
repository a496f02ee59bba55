/*
 * Stand-in for the engine's JSON forms of tuples (on fastjson): a tuple as a JSON object of its
 * fields or as a JSON array of its values, and tuples read back from JSON.
 */
package com.melnodor.sb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public final class TupleJSONUtil {
    /** PREFER_MAP: tuples as objects (else arrays); TIMESTAMP_AS_LONG: milliseconds (else text). */
    public enum Options {
        INCLUDE_NULL_FIELDS, PREFER_MAP, TIMESTAMP_AS_LONG
    }

    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";

    private TupleJSONUtil() {
    }

    public static String toJSONString(Tuple tuple, EnumSet<Options> options) {
        Object json = toJSONObject(tuple, options, "");
        return options.contains(Options.INCLUDE_NULL_FIELDS)
                ? JSON.toJSONString(json, SerializerFeature.WriteMapNullValue) : JSON.toJSONString(json);
    }

    public static String toJSONMapString(Tuple tuple) {
        return toJSONString(tuple, EnumSet.of(Options.PREFER_MAP));
    }

    public static String toJSONListString(Tuple tuple) {
        return toJSONString(tuple, EnumSet.noneOf(Options.class));
    }

    /**
     * The tuple as a fastjson JSONObject (fields in schema order) or, without PREFER_MAP, a
     * JSONArray; timestampFormat (a SimpleDateFormat pattern, empty for the default) formats
     * timestamps unless TIMESTAMP_AS_LONG.
     */
    public static Object toJSONObject(Tuple tuple, EnumSet<Options> options, String timestampFormat) {
        String format = timestampFormat == null || timestampFormat.isEmpty() ? TIMESTAMP_FORMAT : timestampFormat;
        try {
            return toJson(tuple, options, format);
        } catch (TupleException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object toJson(Tuple tuple, EnumSet<Options> options, String format) throws TupleException {
        if (!options.contains(Options.PREFER_MAP)) {
            JSONArray array = new JSONArray();
            for (Schema.Field f : tuple.getSchema().getFields()) {
                array.add(value(tuple.getField(f), options, format));
            }
            return array;
        }
        JSONObject object = new JSONObject(true);
        for (Schema.Field f : tuple.getSchema().getFields()) {
            Object v = tuple.getField(f);
            if (v != null || options.contains(Options.INCLUDE_NULL_FIELDS)) {
                object.put(f.getName(), value(v, options, format));
            }
        }
        return object;
    }

    private static Object value(Object v, EnumSet<Options> options, String format) throws TupleException {
        if (v instanceof Tuple) {
            return toJson((Tuple) v, options, format);
        } else if (v instanceof List) {
            JSONArray array = new JSONArray();
            for (Object e : (List<?>) v) {
                array.add(value(e, options, format));
            }
            return array;
        } else if (v instanceof Timestamp) {
            Timestamp t = (Timestamp) v;
            return options.contains(Options.TIMESTAMP_AS_LONG) || t.isInterval() ? (Object) t.toMsecs()
                    : new SimpleDateFormat(format).format(t.toDate());
        } else if (v instanceof ByteArrayView) {
            return Base64.getEncoder().encodeToString(((ByteArrayView) v).copyBytes());
        }
        return v;
    }

    /**
     * Sets the fields of tuple from a JSON object (by field name; other names are ignored) or
     * array (by position), converting values to the field types where they allow it.
     */
    public static void setTupleFromJSONLoose(Tuple tuple, String json) throws TupleException {
        fill(tuple, JSON.parse(json));
    }

    /** Tuples of schema from a JSON array of objects (or arrays), or from one object. */
    public static List<Tuple> getTuplesFromJSON(Schema schema, String json) throws TupleException {
        Object parsed = JSON.parse(json);
        List<Tuple> tuples = new ArrayList<>();
        if (parsed instanceof JSONArray && !((JSONArray) parsed).isEmpty()
                && (((JSONArray) parsed).get(0) instanceof Map || ((JSONArray) parsed).get(0) instanceof List)) {
            for (Object row : (JSONArray) parsed) {
                tuples.add(fill(schema.createTuple(), row));
            }
        } else {
            tuples.add(fill(schema.createTuple(), parsed));
        }
        return tuples;
    }

    private static Tuple fill(Tuple tuple, Object json) throws TupleException {
        Schema schema = tuple.getSchema();
        if (json instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
                if (schema.hasField(String.valueOf(e.getKey()))) {
                    Schema.Field f = schema.getField(String.valueOf(e.getKey()));
                    tuple.setField(f, convert(f.getCompleteDataType(), e.getValue()));
                }
            }
        } else if (json instanceof List) {
            List<?> values = (List<?>) json;
            for (int i = 0; i < values.size() && i < schema.getFieldCount(); i++) {
                Schema.Field f = schema.getField(i);
                tuple.setField(f, convert(f.getCompleteDataType(), values.get(i)));
            }
        } else {
            throw new TupleException("JSON for a tuple of " + schema + " must be an object or an array: " + json);
        }
        return tuple;
    }

    private static Object convert(CompleteDataType type, Object v) throws TupleException {
        if (v == null) {
            return null;
        }
        try {
            switch (type.getDataType()) {
            case BOOL: return v instanceof Boolean ? v : Boolean.valueOf(v.toString().trim());
            case INT: return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
            case LONG: return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
            case DOUBLE: return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
            case STRING: return v instanceof String ? v : JSON.toJSONString(v);
            case TIMESTAMP:
                return v instanceof Number ? Timestamp.msecs(Timestamp.TIMESTAMP, ((Number) v).longValue())
                        : new Timestamp(new SimpleDateFormat(TIMESTAMP_FORMAT).parse(v.toString()));
            case BLOB: return ByteArrayView.makeView(Base64.getDecoder().decode(v.toString()));
            case TUPLE: return fill(type.getSchema().createTuple(), v);
            case LIST:
                List<Object> list = new ArrayList<>();
                for (Object e : (List<?>) v) {
                    list.add(convert(type.getElementType(), e));
                }
                return list;
            default:
                throw new TupleException("cannot read a " + type + " from JSON");
            }
        } catch (ParseException | ClassCastException | IllegalArgumentException e) {
            throw new TupleException("cannot read a " + type + " from " + v + ": " + e.getMessage());
        }
    }
}
