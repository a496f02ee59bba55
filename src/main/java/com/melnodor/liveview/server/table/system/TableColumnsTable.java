/*
 * Lists the columns of catalog tables as rows of a system table, one TableField per column, keyed
 * by table id and column name joined with a colon. Columns arrive either as a list of typed field
 * descriptions or from a cataloged table's schema. upsert reconciles the stored rows of one table
 * against its current schema, and delete removes all rows of one table. Both walk the stored rows
 * through actOnEach, reading the table and column name fields of each tuple, and the public
 * mutators are synchronized.
 */
package com.melnodor.liveview.server.table.system;

import com.melnodor.liveview.internal.protocol.jaxb.TypedFieldType;
import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TableColumnsTable extends AbstractObjectTable<TableColumnsTable.TableField> {

	/**
	 * Immutable row value. The two convenience constructors derive the type text either from the
	 * enum name of the typed field or from the schema field's human-readable data type.
	 */
	static final class TableField {
		private final String tableId, name, typeName, description;

		public TableField(String tableId, TypedFieldType ft) {
			this(tableId, ft.getName(), ft.getType().name(), ft.getDescription());
		}
		
		public TableField(String tableId, Schema.Field field) {
			this(tableId, field.getName(), field.getCompleteDataType().toHumanString(), field.getDescription());
		}

		public TableField(String tableId, String name, String typeName, String description) {
			this.tableId = tableId;
			this.name = name;
			this.typeName = typeName;
			this.description = description;
		}

		public String getDescription() {
			return description;
		}

		public String getTypeName() {
			return typeName;
		}

		public String getName() {
			return name;
		}
	}

	private static final String COLUMN_NAME_FIELD_NAME = "ColumnName";
    private static final String TABLE_NAME_FIELD_NAME = "TableName";

	public TableColumnsTable() {
		super(com.melnodor.liveview.server.systemtables.TableColumnsTable.getSchema(), "LVTableColumns");

		setDescription("Table Column information including field names, types and descriptions");
		setShortDescription("Table Column information");
	}

	/**
	 * A null list is ignored; each entry becomes one inserted row.
	 */
	public synchronized void insert(final String tableId, final List<TypedFieldType> fieldList) {
		if (fieldList != null) {
			for (TypedFieldType ft : fieldList) {
				insert(new TableField(tableId, ft));
			}
		}
	}

	/**
	 * Example: stored rows a and b, schema columns b and c. Column b is taken from the map and
	 * updated, a is not found and is deleted, and c, left in the map, is inserted afterwards.
	 */
	public synchronized void upsert(final CatalogedTable catalogedTable) {
		Map<String, TableField> map = new HashMap<>();
		String tableId = catalogedTable.getId();
		for (Schema.Field ft : catalogedTable.getSchema(false)) {
			map.put(ft.getName(), new TableField(tableId, ft));
		}
		try {
			final Schema.Field tableNameField = getSchema().getField(TABLE_NAME_FIELD_NAME);
			final Schema.Field columnNameField = getSchema().getField(COLUMN_NAME_FIELD_NAME);
			actOnEach(new Actor() {

				@Override
				public boolean act(Long internalKey, Tuple tuple) throws Exception {
					// Rows of other tables are left untouched.
					if (tuple.getString(tableNameField).equals(tableId)) {
						String columnName = tuple.getString(columnNameField);
						TableField ft = map.remove(columnName);
						if (ft == null) {
							deleteByNaturalKey(makeNaturalKey(tableId, columnName));
						} else {
							update(ft);
						}
					}
					return false;
				}
			});
			// Whatever the walk did not remove is a column that has no stored row yet.
			for (TableField ft : map.values()) {
				insert(ft);
			}
		} catch (Exception e) {
			// Errors are logged, not rethrown, so a failure can leave this table's rows partly
			// reconciled.
			logger.error("insert:", e);
		}
	}

	public synchronized void delete(final CatalogedTable catalogedTable) {
		try {
			final Schema.Field tableNameField = getSchema().getField(TABLE_NAME_FIELD_NAME);
			final Schema.Field columnNameField = getSchema().getField(COLUMN_NAME_FIELD_NAME);
			final String tableId = catalogedTable.getId();

			actOnEach(new Actor() {

				@Override
				public boolean act(Long internalKey, Tuple tuple) throws Exception {
					if (tuple.getString(tableNameField).equals(tableId)) {
						String columnName = tuple.getString(columnNameField);
						deleteByNaturalKey(makeNaturalKey(tableId, columnName));
					}
					return false;
				}
			});
		} catch (Exception e) {
			logger.error("delete:", e);
		}
	}

	@Override
	protected String getNaturalKey(TableField value) {
		return makeNaturalKey(value.tableId, value.getName());
	}

	/**
	 * Example: table T and column c give T:c; upsert and delete use this key to find the row to
	 * remove.
	 */
	private static String makeNaturalKey(String tableId, String columnName) {
		return tableId + ":" + columnName;
	}

	@Override
	protected void map(int offset, Tuple tuple, TableField value) {
		try {
			tuple.setString(offset++, value.tableId);
			tuple.setString(offset++, value.getName());
			tuple.setString(offset++, value.getTypeName());
			tuple.setString(offset++, value.getName());
			tuple.setString(offset++, value.getDescription());
		} catch (TupleException e) {
			throw new RuntimeException(e);
		}
	}
	
	Logger logger = LoggerFactory.getLogger(getClass().getName());

    @Override
    public String getNaturalKeyField() {
        return TABLE_NAME_FIELD_NAME + "," + COLUMN_NAME_FIELD_NAME;
    }
}
