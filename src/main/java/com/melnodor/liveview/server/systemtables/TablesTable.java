/*
 * Declares the layout of the LVTables system table, which holds one row of metadata per table. The
 * layout comes from a single static method that passes the table name and an ordered list of field
 * descriptors, built with f, to the getSchema inherited from SystemTable.
 */
package com.melnodor.liveview.server.systemtables;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

/**
 * A Table that keeps track of metadata about tables.
 */
public class TablesTable extends SystemTable {
    /**
     * Table name passed as the first argument to getSchema, naming the schema it builds.
     */
    public static final String TBL_LV_TABLES = "LVTables";

    /**
     * Fixed position for the Name column. It must stay in step with the field order in getSchema
     * below, since reordering the f calls there does not change this constant.
     */
    public static final int NAME_INDEX = 1;

    /**
     * Static, so the layout can be obtained without an instance; the fields are passed in the
     * order listed.
     */
    public static Schema getSchema() {
        // Only isEnabled and IsSystemTable (boolean), CreateTime (timestamp), and NumServers and
        // RejectedServers (int) pass an explicit CompleteDataType; every other field uses the
        // two-argument form of f.
        return getSchema(
                TBL_LV_TABLES,
                f("Name", "The name of the table"),
                f("TableGroup", "The group the table belongs to"),
                f("ShortDescription", "The short description of the table"),
                f("Description", "The full description of the table"),
                f("TableSpace", "The name of table space used"),
                f("Capabilities", "The capabilities of this table, in a comma-delimited list, including the types of queries " +
                        "that are supported (continuous or not, TopN, Time-windowed), and the whether the Table supports alert rules and deletion.  "),
                f("QueryLanguages", "The query languages this table supports, in a comma-delimited list.  LiveView and SQL are the only languages so far."),
                f("isEnabled", CompleteDataType.forBoolean(), "Whether or not this table is currently enabled."),
                f("CQSTableSchema", "XML representation of the full schema for this Table."),
                f("CQSKeyFieldsCSV", "Comma-separated list of the key fields for this Table."),
                f("CQSRequiredClientCapabilities", "Comma-separated list of values from (possibly a future version of) enum LiveViewClientCapability."),
                f("Indices", "Comma and semi-colon separated list of indices in the table.  The first one is always the primary key."),
                f("StatusENUM", "ENUM of the current status of the table."),
                f("StatusMessage", "Message describing the current status"),
                f("IsSystemTable", CompleteDataType.forBoolean(), "True if this is a system table."),
                f("CreateTime", CompleteDataType.forTimestamp(), "Time this table was created, not necessarily started."),
                f("Filter", "Predicate filter on the base table"),
                f("NumServers", CompleteDataType.forInt(), "Number of remote servers backing the table in the server pool."),
                f("RejectedServers", CompleteDataType.forInt(), "Number of remote servers rejected for backing the table in the server pool because of a schema mismatch.")
        );
    }
}
