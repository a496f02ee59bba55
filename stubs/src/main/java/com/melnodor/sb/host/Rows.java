/*
 * Part of the stand-in for the engine's host: the text forms it reads and writes. A schema is
 * written "(name type, ...)" with the types bool, int, long, double, string, timestamp, blob,
 * list(type) and a nested "(...)" for a tuple; a tuple is a JSON object by field name (lists as
 * arrays, nested tuples as objects, timestamps as milliseconds or "yyyy-MM-dd HH:mm:ss", blobs as
 * "0x" and hex digits).
 */
package com.melnodor.sb.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Rows {
    static final ObjectMapper JSON = new ObjectMapper();
    private final String text;
    private int pos;

    private Rows(String text) {
        this.text = text;
    }

    public static Schema parseSchema(String text) throws StreamBaseException {
        Rows r = new Rows(text);
        Schema s = r.fields();
        r.skipSpace();
        if (r.pos != text.length()) {
            throw r.error();
        }
        return s;
    }

    private Schema fields() throws StreamBaseException {
        expect('(');
        List<Schema.Field> fields = new ArrayList<>();
        skipSpace();
        while (peek() != ')') {
            if (!fields.isEmpty()) {
                expect(',');
            }
            String name = word();
            fields.add(new Schema.Field(name, type()));
            skipSpace();
        }
        expect(')');
        return new Schema(null, fields);
    }

    private CompleteDataType type() throws StreamBaseException {
        skipSpace();
        if (peek() == '(') {
            return CompleteDataType.forTuple(fields());
        }
        String type = word();
        switch (type) {
        case "bool": case "boolean": return CompleteDataType.forBool();
        case "int": return CompleteDataType.forInt();
        case "long": return CompleteDataType.forLong();
        case "double": return CompleteDataType.forDouble();
        case "string": return CompleteDataType.forString();
        case "timestamp": return CompleteDataType.forTimestamp();
        case "blob": return CompleteDataType.forBlob();
        case "list":
            expect('(');
            CompleteDataType element = type();
            expect(')');
            return CompleteDataType.forList(element);
        default:
            throw new StreamBaseException("unknown type " + type + " in " + text);
        }
    }

    private String word() throws StreamBaseException {
        skipSpace();
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
            pos++;
        }
        if (start == pos) {
            throw error();
        }
        return text.substring(start, pos);
    }

    private void expect(char c) throws StreamBaseException {
        skipSpace();
        if (peek() != c) {
            throw error();
        }
        pos++;
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private StreamBaseException error() {
        return new StreamBaseException("bad schema at position " + pos + ": " + text);
    }

    // ---- tuples

    public static Tuple parseTuple(Schema schema, String json) throws Exception {
        return toTuple(schema, JSON.readTree(json));
    }

    static Tuple toTuple(Schema schema, JsonNode node) throws Exception {
        Tuple t = schema.createTuple();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            Schema.Field f = schema.getField(e.getKey());
            t.setField(f, toValue(f.getCompleteDataType(), e.getValue()));
        }
        return t;
    }

    private static Object toValue(CompleteDataType type, JsonNode v) throws Exception {
        if (v.isNull()) {
            return null;
        }
        boolean ok = switch (type.getDataType()) {
        case BOOL -> v.isBoolean();
        case INT, LONG, DOUBLE -> v.isNumber();
        case STRING, BLOB -> v.isTextual();
        case TIMESTAMP -> v.isNumber() || v.isTextual();
        case LIST -> v.isArray();
        case TUPLE -> v.isObject();
        default -> false;
        };
        if (!ok) {
            throw new StreamBaseException("not a value of type " + type + ": " + v);
        }
        switch (type.getDataType()) {
        case BOOL: return v.booleanValue();
        case INT: return v.intValue();
        case LONG: return v.longValue();
        case DOUBLE: return v.doubleValue();
        case TIMESTAMP: return v.isNumber() ? Timestamp.msecs(Timestamp.TIMESTAMP, v.longValue()) : timestamp(v.textValue());
        case BLOB: return ByteArrayView.makeView(HexFormat.of().parseHex(v.textValue().substring(2)));
        case TUPLE: return toTuple(type.getSchema(), v);
        case LIST:
            List<Object> list = new ArrayList<>();
            for (JsonNode e : v) {
                list.add(toValue(type.getElementType(), e));
            }
            return list;
        default: return v.textValue();
        }
    }

    /** The Java class of the values of a type, as a function receives them. */
    static Class<?> javaType(CompleteDataType type) {
        return switch (type.getDataType()) {
        case BOOL -> Boolean.class;
        case INT -> Integer.class;
        case LONG -> Long.class;
        case DOUBLE -> Double.class;
        case TIMESTAMP -> Timestamp.class;
        case BLOB -> ByteArrayView.class;
        case LIST -> List.class;
        case TUPLE -> Tuple.class;
        default -> String.class;
        };
    }

    private static Timestamp timestamp(String text) throws ParseException {
        return new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text));
    }

    public static String toJson(Tuple tuple) throws Exception {
        return JSON.writeValueAsString(toNode(tuple));
    }

    static JsonNode toNode(Object v) throws Exception {
        JsonNodeFactory nf = JsonNodeFactory.instance;
        if (v instanceof Tuple) {
            ObjectNode o = nf.objectNode();
            for (Schema.Field f : ((Tuple) v).getSchema()) {
                o.set(f.getName(), toNode(((Tuple) v).getField(f)));
            }
            return o;
        } else if (v instanceof List) {
            ArrayNode a = nf.arrayNode();
            for (Object e : (List<?>) v) {
                a.add(toNode(e));
            }
            return a;
        } else if (v instanceof ByteArrayView) {
            return nf.textNode("0x" + HexFormat.of().formatHex(((ByteArrayView) v).copyBytes()));
        } else if (v instanceof Timestamp) {
            return nf.textNode(v.toString());
        }
        return JSON.valueToTree(v);
    }
}
