/*
 * Upgrades H2-stored dashboard data to the 1.4.0 layout, driven by which tables already exist in
 * the database. `migrate` first builds a map of every table's columns from JDBC metadata. For each
 * persistable resource type whose table is present, it calls the inherited `upgradeElements`. It
 * then calls `migratePersonalizations` only if the legacy personalizations table exists, and
 * always finishes with `migrateIds`. Any `SQLException` along the way becomes a
 * `StorageException`.
 */
package com.melnodor.liveview.server.core.dashboard.storage.h2;

import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.Base_1_4_0_MigrationWorker;
import com.melnodor.liveview.server.core.dashboard.storage.H2DBProvider;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchemaProvider;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class H2StorageTo_1_4_0_MigrationWorker extends Base_1_4_0_MigrationWorker {

	@Override
	protected void migrate() throws StorageException {

		try {
			Connection connection = H2DBProvider.getInstance().getConnection();
			Map<String, Map<String, String>> existingH2SchemaInfo
					= getExistingH2SchemaInfo(connection);

			for (ResourceType type : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)) {
				StorageSchema storageSchema = StorageSchemaProvider.getSchema(type);
				// Upper-cased so the lookup matches the table-name keys read from metadata, since
				// `HashMap` keys are compared case-sensitively.
				String storageName = storageSchema.getStorageName().toUpperCase();
				Map<String, String> existingH2Schema = existingH2SchemaInfo.get(storageName);
				// Types with no table yet are skipped, because there is nothing stored to upgrade.
				if (existingH2Schema != null) { // does it already exist
					upgradeElements(type);
				}
			}

			// migrate any personalizations
			if (existingH2SchemaInfo.containsKey(StorageSchemaProvider.getSchema(ResourceType.LEGACY_PERSONALIZATIONS).getStorageName().toUpperCase())) {
				migratePersonalizations();
			}

			// last - extract id
			migrateIds();
		} catch (SQLException e) {
			// Callers only ever see `StorageException`, with the SQL failure kept as its cause.
			throw new StorageException(e);
		}
	}

	/**
	 * Returns table name mapped to (column name mapped to type name). The null arguments to
	 * `getColumns` leave catalog, schema, table and column unfiltered, so every visible table is
	 * included. An empty database yields an empty map.
	 */
	private Map<String, Map<String, String>> getExistingH2SchemaInfo(Connection connection) throws SQLException {
		Map<String, Map<String, String>> allSchemaDetails = new HashMap<>();
		try (ResultSet columnsResultSet = connection.getMetaData().getColumns(null, null, null, null);) {
			while (columnsResultSet.next()) {
				String storageName = columnsResultSet.getString("TABLE_NAME");
				Map<String, String> schemaDetails = allSchemaDetails.get(storageName);
				if (schemaDetails == null) {
					schemaDetails = new HashMap<>();
					allSchemaDetails.put(storageName, schemaDetails);
				}
				String columnName = columnsResultSet.getString("COLUMN_NAME");
				String columnDataType = columnsResultSet.getString("TYPE_NAME");
				schemaDetails.put(columnName, columnDataType);
			}

			return allSchemaDetails;
		}
	}

}
