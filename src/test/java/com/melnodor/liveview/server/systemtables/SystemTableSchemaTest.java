package com.melnodor.liveview.server.systemtables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

class SystemTableSchemaTest {

    @Test
    void sessionsSchemaStartsWithTheInternalIdAndHoldsTypedRows() throws Exception {
        Schema schema = SystemTable.getSchema(SessionsTable.TBL_LV_SESSIONS);
        assertEquals(11, schema.getFieldCount());
        assertEquals("CQSInternalID", schema.getField(0).getName());
        assertSame(CompleteDataType.forLong(), schema.getField(0).getCompleteDataType());
        assertEquals(4, schema.getField(SessionsTable.FID_QUERY_COUNT).getIndex());

        Tuple row = schema.createTuple();
        row.setString(SessionsTable.FID_SID, "s1");
        row.setInt(SessionsTable.FID_QUERY_COUNT, 3);
        row.setTimestamp(SessionsTable.FID_CREATED, Timestamp.msecs(Timestamp.TIMESTAMP, 1000L));
        assertEquals("s1", row.getString(1));
        assertEquals(3, row.getInt(schema.getField(SessionsTable.FID_QUERY_COUNT)));
        assertEquals(1000L, row.getTimestamp(SessionsTable.FID_CREATED).toMsecs());
        assertTrue(row.isNull(SessionsTable.FID_USER));
        assertThrows(NullValueException.class, () -> row.getLong(SessionsTable.FID_SESSION_TIMEOUT));
        assertThrows(TupleException.class, () -> row.getString("NoSuchField"));
        assertThrows(TupleException.class, () -> row.setString(SessionsTable.FID_QUERY_COUNT, "x"));
    }

    @Test
    void unknownSystemTableHasNoSchema() {
        assertNull(SystemTable.getSchema("NoSuchTable"));
        assertEquals(TablesTable.getSchema().toSsqlStyleString(), SystemTable.getSchema("LVTables").toSsqlStyleString());
    }
}
