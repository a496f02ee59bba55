/*
 * Stand-in for the engine's helpers that read the rows of a JDBC result set into tuples: one filler
 * per field of the tuple's schema, each reading its column.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public final class JDBCToTupleUtil {
    private JDBCToTupleUtil() {
    }

    /** Sets one field of a tuple from the current row. */
    public abstract static class Filler {
        private final Schema.Field field;

        protected Filler(Schema.Field field) {
            this.field = field;
        }

        public Schema.Field getField() {
            return field;
        }

        public abstract void fill(ResultSet rs, Tuple tuple) throws SQLException, StreamBaseException;
    }

    /** Fills its field with numbers counting up from start + 1. */
    public static class UniqueIDFiller extends Filler {
        private long last;

        public UniqueIDFiller(Schema.Field field, long start) {
            super(field);
            this.last = start;
        }

        @Override
        public void fill(ResultSet rs, Tuple tuple) throws StreamBaseException {
            tuple.setField(getField(), ++last);
        }
    }

    private static final class ColumnFiller extends Filler {
        private final int column;

        ColumnFiller(Schema.Field field, int column) {
            super(field);
            this.column = column;
        }

        @Override
        public void fill(ResultSet rs, Tuple tuple) throws SQLException, StreamBaseException {
            Object v;
            switch (getField().getDataType()) {
            case BOOL: v = rs.getBoolean(column); break;
            case INT: v = rs.getInt(column); break;
            case LONG: v = rs.getLong(column); break;
            case DOUBLE: v = rs.getDouble(column); break;
            case TIMESTAMP:
                java.sql.Timestamp t = rs.getTimestamp(column);
                v = t == null ? null : new Timestamp(t);
                break;
            case BLOB:
                byte[] b = rs.getBytes(column);
                v = b == null ? null : ByteArrayView.makeView(b);
                break;
            default: v = rs.getString(column);
            }
            tuple.setField(getField(), rs.wasNull() ? null : v);
        }
    }

    /**
     * A filler for each field of schema, reading the columns in order; when the schema starts with
     * an internal id field, that field takes no column: it numbers the rows.
     */
    public static Filler[] createDataFillers(Schema schema, ResultSetMetaData md, boolean firstIsInternal)
            throws SQLException {
        Schema.Field[] fields = schema.getFields();
        Filler[] fillers = new Filler[fields.length];
        for (int i = 0; i < fields.length; i++) {
            int column = firstIsInternal ? i : i + 1;
            fillers[i] = column == 0 ? new UniqueIDFiller(fields[i], 0) : new ColumnFiller(fields[i], column);
        }
        return fillers;
    }

    /** A tuple of schema from the current row of rs (the stand-in needs no driver workaround). */
    public static Tuple processOneRow(ResultSet rs, Schema schema, Filler[] fillers, boolean fixVhayuBug)
            throws SQLException, StreamBaseException {
        Tuple tuple = schema.createTuple();
        for (Filler f : fillers) {
            f.fill(rs, tuple);
        }
        return tuple;
    }
}
