/*
 * Stand-in for the engine's complete data type: one instance per type, so that callers may compare
 * with == and !=.
 */
package com.melnodor.sb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CompleteDataType {
    private static final CompleteDataType BOOL = new CompleteDataType(DataType.BOOL, null, null);
    private static final CompleteDataType INT = new CompleteDataType(DataType.INT, null, null);
    private static final CompleteDataType LONG = new CompleteDataType(DataType.LONG, null, null);
    private static final CompleteDataType DOUBLE = new CompleteDataType(DataType.DOUBLE, null, null);
    private static final CompleteDataType STRING = new CompleteDataType(DataType.STRING, null, null);
    private static final CompleteDataType TIMESTAMP = new CompleteDataType(DataType.TIMESTAMP, null, null);
    private static final CompleteDataType BLOB = new CompleteDataType(DataType.BLOB, null, null);
    private static final Map<CompleteDataType, CompleteDataType> LISTS = new ConcurrentHashMap<>();
    private static final Map<String, CompleteDataType> TUPLES = new ConcurrentHashMap<>();

    private final DataType dataType;
    private final CompleteDataType elementType;
    private final Schema schema;

    private CompleteDataType(DataType dataType, CompleteDataType elementType, Schema schema) {
        this.dataType = dataType;
        this.elementType = elementType;
        this.schema = schema;
    }

    public static CompleteDataType forBool() { return BOOL; }
    public static CompleteDataType forBoolean() { return BOOL; }
    public static CompleteDataType forInt() { return INT; }
    public static CompleteDataType forLong() { return LONG; }
    public static CompleteDataType forDouble() { return DOUBLE; }
    public static CompleteDataType forString() { return STRING; }
    public static CompleteDataType forTimestamp() { return TIMESTAMP; }
    public static CompleteDataType forBlob() { return BLOB; }
    public static CompleteDataType forIntList() { return forList(INT); }
    public static CompleteDataType forStringList() { return forList(STRING); }

    public static CompleteDataType forList(CompleteDataType elementType) {
        return LISTS.computeIfAbsent(elementType, e -> new CompleteDataType(DataType.LIST, e, null));
    }

    /** Tuple types are the same instance for schemas with the same fields. */
    public static CompleteDataType forTuple(Schema schema) {
        return TUPLES.computeIfAbsent(schema.toSsqlStyleString(), k -> new CompleteDataType(DataType.TUPLE, null, schema));
    }

    public DataType getDataType() { return dataType; }
    public CompleteDataType getElementType() { return elementType; }
    public Schema getSchema() { return schema; }

    public String getName() {
        return toString();
    }

    public String toHumanString() {
        return toString();
    }

    @Override
    public String toString() {
        switch (dataType) {
        case LIST: return "list(" + elementType + ")";
        case TUPLE: return schema.toSsqlStyleString();
        default: return dataType.getName();
        }
    }
}
