/*
 * Migrates storage to version 1.1.0 by adding any LINKAGE system columns that the existing H2
 * table lacks. It collects the schema's system fields keyed by upper-cased name. It then removes
 * each column that database metadata lists for a table whose name equals the schema's storage
 * name, ignoring case. One ALTER TABLE is issued for each field left over, with its SQL type taken
 * from H2ModelPersistor's datatype map. SQL and platform errors are rethrown as StorageException,
 * and the statements and the metadata result set are closed in finally blocks.
 */
package com.melnodor.liveview.server.core.dashboard.storage.h2;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.persistence.ldm.h2.EmbeddedH2DB;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageMigrationWorker;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema.Field;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchemaProvider;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class H2StorageTo_1_1_0_MigrationWorker extends StorageMigrationWorker {

	public H2StorageTo_1_1_0_MigrationWorker() {
		super(new Version("1.1.0"));
	}

	@Override
	protected void migrate() throws StorageException {
		ResultSet rs = null;
		try {
			// get the schema definition
			StorageSchema schema = StorageSchemaProvider.getSchema(ResourceType.LINKAGE);
			// The connection comes from the shared embedded database and is left open here.
			Connection connection = EmbeddedH2DB.getInstance().getConnection();
			Map<String, Field> fields = new HashMap<String, Field>();
			// Upper-cased keys let metadata column names match whatever their case; a field named
			// abc is keyed ABC and is struck out by a column reported as abc or ABC.
			for (Field field : schema.getSystemFields()) {
				fields.put(field.getName().toUpperCase(), field);
			}
			// All-null arguments ask for the columns of every table in every catalog and schema,
			// which is why each row is filtered by table name below.
			rs = connection.getMetaData().getColumns(null, null, null, null);
			while (rs.next()) {
				String tableName = rs.getString("TABLE_NAME");
				if (schema.getStorageName().equalsIgnoreCase(tableName)) {
					String columnName = rs.getString("COLUMN_NAME");
					fields.remove(columnName.toUpperCase());
				}
			}
			// An empty map means every system column already exists, so a repeated run issues no
			// statements.
			if (!fields.isEmpty()) {
				for (Entry<String, Field> field : fields.entrySet()) {
					Statement statement = null;
					try {
						logger.info("Adding {} to {}", field.getKey(), schema.getStorageName());
						String sql = generateAlterSQL(ResourceType.LINKAGE, schema, field.getValue());
						logger.debug("Executing {}...", sql);
						statement = connection.createStatement();
						statement.execute(sql);
					} catch (SQLException e) {
						throw new StorageException(String.format("could not add %s to %s for %s", field.getKey(),
								schema.getStorageName(), ResourceType.LINKAGE));
					} finally {
						if (statement != null) {
							try {
								statement.close();
							} catch (SQLException ignore) {
							}
						}
					}
				}
			}
		} catch (LiveViewException e) {
			throw new StorageException(e);
		} catch (SQLException e) {
			throw new StorageException(e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
			}
		}

	}

	/**
	 * Builds "ALTER TABLE <STORAGE> ADD <FIELD> <type>" with both names upper-cased. An enum field
	 * with no mapping of its own falls back to the String mapping. Any other unknown type throws
	 * IllegalArgumentException, which migrate does not catch, so it propagates unchecked.
	 */
	private String generateAlterSQL(ResourceType resourceType, StorageSchema schema, Field field) {
		StringBuilder sb = new StringBuilder();
		sb.append("ALTER TABLE ");
		sb.append(schema.getStorageName().toUpperCase());
		sb.append(" ADD ");
		sb.append(field.getName().toUpperCase());
		sb.append(" ");
		String sqlDataType = H2ModelPersistor.DATATYPES_MAPPING.get(field.getDataType());
		if (sqlDataType == null) {
			if (field.getDataType().isEnum()) {
				sqlDataType = H2ModelPersistor.DATATYPES_MAPPING.get(String.class);
			}
			if (sqlDataType == null) {
				throw new IllegalArgumentException(String.format(
						"The datatype[%s] of %s in %s is not known", field.getDataType().getName(),
						field.getPropertyName(), resourceType.toString()));
			}
		}
		sb.append(sqlDataType);
		return sb.toString();
	}
}
