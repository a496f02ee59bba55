/*
 * Maps a tuple's CQSMessageType string to a message kind through a lookup table, built once from
 * each constant's field value, so callers can branch on an enum instead of comparing strings.
 */
package com.melnodor.liveview.server.table.sbcp;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.HashMap;
import java.util.Map;

/*
 * Different types of messages that can be sent from streambase
 */
enum StreamBaseTableMessageType {

    BEGIN("BeginningOfResultSet"),
    DATA("QueryResult"),
    END("EndOfResultSet"),
    DELETE_BEGIN("BeginningOfDelete"),
    DELETE_END("EndOfDelete"),
    AGG_END_MARK("AggEndMark"),
    SNAPSHOT_OVER_LIMIT("SnapshotOverLimit"),
    UPDATE_OVER_LIMIT("UpdateOverLimit"),
    DELETE_REACH_LIMIT("DeleteReachLimit"),
    SYNTAX_ERROR("SyntaxError"),
    UNKNOWN("Unknown");

    public static final String TYPE_FIELD = "CQSMessageType";

    private static final Map<String, StreamBaseTableMessageType> map;

    static {
        // The table is filled at class initialization, so forTuple never has to scan values() for
        // each tuple.
        map = new HashMap<String, StreamBaseTableMessageType>();
        for (StreamBaseTableMessageType t : StreamBaseTableMessageType.values()) {
            map.put(t.fieldValue, t);
        }
    }

    private final String fieldValue;

    StreamBaseTableMessageType(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    static StreamBaseTableMessageType forTuple(Tuple tuple) {
        try {
            // An unlisted or null string finds no entry, because HashMap.get returns null for
            // both, and falls back to UNKNOWN.
            StreamBaseTableMessageType value = map.get(tuple.getString(TYPE_FIELD));
            return value != null ? value : UNKNOWN;
        } catch (TupleException e) {
            // Rethrown unchecked so callers need not declare TupleException.
            throw new RuntimeException(e);
        }
    }

    String getFieldValue() {
        return fieldValue;
    }
}
