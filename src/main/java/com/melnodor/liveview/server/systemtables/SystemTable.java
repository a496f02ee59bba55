/*
 * Provides the shared helpers for the system table classes. The f overloads build fields, using
 * string when no type is given, and getSchema(name, fields) puts them after an internal id column.
 * getSchema(name) passes a table name on to the matching class.
 */
package com.melnodor.liveview.server.systemtables;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;

import java.util.ArrayList;
import java.util.List;

public abstract class SystemTable {

	protected static Field f(String name, String description) {
		Field ret = new Field(name, CompleteDataType.forString());
		ret.setDescription(description);
		return ret;
	}
	
	/**
	 * Unlike the other overload that takes a type, this one sets no description.
	 */
	protected static Field f(String name, CompleteDataType type) {
		return new Field(name, type );
	}

	protected static Field f(String name, CompleteDataType type, String description) {
		Field ret = new Field(name, type);
		ret.setDescription(description);
		return ret;
	}
	
	protected static Field f(String name) {
		return new Field(name, CompleteDataType.forString());
	}
		
	public static Schema getSchema(String name, Field... fields) {
		List<Field> flds = new ArrayList<Field>();
		// Every schema built here starts with this long column, so the caller's fields shift up by
		// one index; passing no fields gives a one-column schema.
		Field field = new Field("CQSInternalID", CompleteDataType.forLong());
		field.setDescription("The LiveView internal ID");
		flds.add(field);
		for (Field f : fields) {
			flds.add(f);
		}
		return new Schema(name,flds);
	}
	
	public static Schema getSchema(String name) {
		// Switching on a null String throws NullPointerException, and a name not among these six
		// cases falls through to return null.
		switch(name) {
			case "LVTables": return TablesTable.getSchema();
			case TableColumnsTable.TBL_LV_TABLE_COLUMNS: return TableColumnsTable.getSchema();
			case SessionsTable.TBL_LV_SESSIONS: return SessionsTable.getSchema();
			case SessionTablePublisherTable.TBL_LV_SESSION_PUBLISHERS: return SessionTablePublisherTable.getSchema();
			case SessionQueriesTable.TBL_LV_SESSION_QUERIES: return SessionQueriesTable.getSchema();
			case AlertsTable.TBL_LV_ALERT_RULES_STATUS: return AlertsTable.getSchema();
		}	
		
		return null;
	}	
}
