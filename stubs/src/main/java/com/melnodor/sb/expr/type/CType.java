/*
 * Stand-in for the engine's compile-time expression type. One instance per type, so callers may
 * compare with == and !=; the null literal has its own type, CNullType.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CType {
    private static final Map<CompleteDataType, CType> TYPES = new ConcurrentHashMap<>();

    public static final CType BOOL = forCompleteDataType(CompleteDataType.forBool());
    public static final CType INT = forCompleteDataType(CompleteDataType.forInt());
    public static final CType LONG = forCompleteDataType(CompleteDataType.forLong());
    public static final CType DOUBLE = forCompleteDataType(CompleteDataType.forDouble());
    public static final CType STRING = forCompleteDataType(CompleteDataType.forString());
    public static final CType TIMESTAMP = forCompleteDataType(CompleteDataType.forTimestamp());

    private final CompleteDataType dataType;

    CType(CompleteDataType dataType) {
        this.dataType = dataType;
    }

    public static CType forCompleteDataType(CompleteDataType dataType) {
        return TYPES.computeIfAbsent(dataType, CType::new);
    }

    public CompleteDataType createCompleteDataType() { return dataType; }

    public DataType getDataType() { return dataType.getDataType(); }

    public boolean isNumeric() {
        DataType t = getDataType();
        return t == DataType.INT || t == DataType.LONG || t == DataType.DOUBLE;
    }

    @Override
    public String toString() { return dataType.toString(); }
}
