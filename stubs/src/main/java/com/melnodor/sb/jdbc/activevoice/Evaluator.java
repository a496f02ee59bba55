/*
 * Stand-in for the engine's evaluator of SQL statements on a JDBC data source: tells a select
 * statement, and gives the schema of its result as the database describes it.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class Evaluator {
    private final LocatedString sql;

    /** The statement sql on the data source (the other arguments are for parameterized statements). */
    public Evaluator(DataSourceInfo dataSource, Object parameters, LocatedString sql, boolean update, Object schema,
            Object context) {
        this.sql = sql;
    }

    public boolean isSelect() {
        String s = sql.getString().trim().toLowerCase();
        return s.startsWith("select") || s.startsWith("with");
    }

    public SchemaBuilder getSchemaBuilder() {
        return new SchemaBuilder();
    }

    public static final class SchemaBuilder {
        /** The schema of the result of the select statement, from the database's description of it. */
        public Schema makeSchemaFromSelect(String name, String select, LocatedString located, Connection conn,
                long timeoutMillis, Object parameters, Object context) throws SQLException, TypecheckException {
            try (PreparedStatement ps = conn.prepareStatement(select)) {
                ps.setQueryTimeout((int) Math.max(1, timeoutMillis / 1000));
                ResultSetMetaData md = ps.getMetaData();
                if (md == null) {
                    throw new TypecheckException("The database does not describe the result of " + select);
                }
                List<Schema.Field> fields = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    fields.add(new Schema.Field(md.getColumnLabel(i), typeOf(md.getColumnType(i))));
                }
                return new Schema(null, fields);
            }
        }
    }

    /** The engine type a column of a JDBC type is read into. */
    public static CompleteDataType typeOf(int sqlType) {
        switch (sqlType) {
        case Types.BIT: case Types.BOOLEAN: return CompleteDataType.forBoolean();
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return CompleteDataType.forInt();
        case Types.BIGINT: return CompleteDataType.forLong();
        case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
            return CompleteDataType.forDouble();
        case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
            return CompleteDataType.forTimestamp();
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
            return CompleteDataType.forBlob();
        default: return CompleteDataType.forString();
        }
    }
}
