/*
 * Checks SystemTable.getSchema lookups by name. LVSessions has eleven fields, starting with the
 * long CQSInternalID, and its query-count field id sits at index 4. An unknown name gives null,
 * and LVTables matches the schema that TablesTable gives.
 */
package com.melnodor.liveview.server.systemtables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

class SystemTableSchemaTest {

    @Test
    void sessionsSchemaStartsWithTheInternalId() throws Exception {
        Schema schema = SystemTable.getSchema(SessionsTable.TBL_LV_SESSIONS);
        assertEquals(11, schema.getFieldCount());
        assertEquals("CQSInternalID", schema.getField(0).getName());
        // assertSame expects the very instance forLong returns, not just an equal type.
        assertSame(CompleteDataType.forLong(), schema.getField(0).getCompleteDataType());
        assertEquals(4, schema.getField(SessionsTable.FID_QUERY_COUNT).getIndex());
    }

    @Test
    void unknownSystemTableHasNoSchema() {
        assertNull(SystemTable.getSchema("NoSuchTable"));
        assertEquals(TablesTable.getSchema().toSsqlStyleString(), SystemTable.getSchema("LVTables").toSsqlStyleString());
    }
}
