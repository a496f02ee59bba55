/*
 * Supports H2 schema migration with a cached connection, a snapshot of the current tables, columns
 * and type names read from JDBC metadata, and three helpers that build and run ALTER TABLE
 * statements to rename, add or retype a column. A subclass can compare the map from
 * getExistingH2SchemaInfo with the layout it needs and then call the alter helpers on the same
 * connection. Each alter helper logs the change, runs one statement, and wraps any SQLException in
 * a StorageException.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public abstract class H2SchemaMigrationWorker extends SchemaMigrationWorker {
	
	/**
	 * Filled by the first getConnection call that obtains a connection; once non-null it is
	 * returned on every later call without asking the superclass or the provider again.
	 */
	private Connection h2connection;

	public H2SchemaMigrationWorker(Version version) {
		super(version);
	}
	
	/* Falls back to the shared h2 connection when the superclass provides no connection. */
	@Override
	public Connection getConnection() throws SQLException {
		if(h2connection == null) {
			h2connection = super.getConnection();
			if(h2connection == null) {
				try {
					// A StorageException from the provider is wrapped so that SQLException stays
					// this method's only checked exception.
					h2connection = H2DBProvider.getInstance().getConnection();
				} catch (StorageException e) {
					throw new SQLException(e);
				}
			}
		}
		return h2connection;
	}
	
	protected Map<String, Map<String, String>> getExistingH2SchemaInfo(Connection connection) throws SQLException {
		
		/* Get the existing schema details (Map<Table name, Map<Column name, DataType>>) */
		Map<String, Map<String, String>> allSchemaDetails = new HashMap<String, Map<String, String>>();				
		
		// Rows are grouped only by TABLE_NAME, so tables with the same name in different schemas
		// merge into one inner map.
		try(ResultSet columnsResultSet = connection.getMetaData().getColumns(null, null, null, null /* All columns */)){
			while (columnsResultSet.next()) {
				String storageName = columnsResultSet.getString("TABLE_NAME"); 
				// The first column seen for a table creates that table's inner map; later columns
				// reuse it.
				Map<String, String> schemaDetails = allSchemaDetails.get(storageName);
				if(schemaDetails == null) {
					schemaDetails = new HashMap<String, String>();
					allSchemaDetails.put(storageName, schemaDetails);
				}
				
				String columnName = columnsResultSet.getString("COLUMN_NAME"); 
				String columnDataType = columnsResultSet.getString("TYPE_NAME");
				// If a later row repeats a column name for the same table key, its type overwrites
				// the earlier one.
				schemaDetails.put(columnName, columnDataType);			  
			}
			
			return allSchemaDetails;
		}
	}
	
    protected void alterTableUpdateColumnName(Connection connection, ResourceType type, String tableName, String existingColumnName, String newColumnName) throws StorageException{
    	StringBuilder sb = new StringBuilder("ALTER TABLE ");
        // Names are upper-cased and not quoted. For example, renaming "name" to "title" in
        // "widgets" runs ALTER TABLE WIDGETS ALTER COLUMN NAME RENAME TO TITLE.
        sb.append(tableName.toUpperCase());
        sb.append(" ALTER COLUMN ");
        sb.append(existingColumnName.toUpperCase());
        sb.append(" RENAME TO ");
        sb.append(newColumnName.toUpperCase());
        logger.info("Renaming {} to {} in {} for {}", new Object[]{existingColumnName, newColumnName, tableName, type.toString()});
        String alterSQL = sb.toString();
        logger.debug("Executing {}...", alterSQL);
        try(Statement statement = connection.createStatement()){
        	statement.execute(alterSQL);        	
        }
        catch(SQLException e) {
            // The original SQLException is kept as the cause, so the database's own error text
            // stays reachable.
            throw new StorageException(String.format("could not renamed %s to %s in %s for %s", existingColumnName, newColumnName, tableName, type.toString()), e);
        }
    }	
	
    protected void alterTableAddColumn(Connection connection, ResourceType type, String tableName, String columnName, String h2DataType) throws StorageException{
    	StringBuilder sb = new StringBuilder("ALTER TABLE ");
        sb.append(tableName.toUpperCase());
        sb.append(" ADD ");
        sb.append(columnName.toUpperCase());
        sb.append(" ");
        // The type text is upper-cased and appended as given, so it can carry a size. For example,
        // "varchar(255)" produces ADD COL VARCHAR(255).
        sb.append(h2DataType.toUpperCase());
        logger.info("Adding {} to {} for {}", columnName, tableName, type.toString());
        String alterSQL = sb.toString();
        logger.debug("Executing {}...", alterSQL);
        try(Statement statement = connection.createStatement()){
        	statement.execute(alterSQL);        	
        }
        catch(SQLException e) {
            throw new StorageException(String.format("could not add %s to %s for %s", columnName, tableName, type.toString()), e);
        }
    }
    
    protected void alterTableUpdateColumnDataType(Connection connection, ResourceType type, String tableName, String columnName, String existingH2DataType, String newH2DataType) throws StorageException{
    	StringBuilder sb = new StringBuilder("ALTER TABLE ");
        sb.append(tableName.toUpperCase());
        sb.append(" ALTER COLUMN ");
        sb.append(columnName.toUpperCase());
        sb.append(" ");
        sb.append(newH2DataType.toUpperCase());
        // existingH2DataType appears only in this log line; the SQL uses only the new type.
        logger.info("Updating the datatype of {} in {} from {} to {} for {}", columnName, tableName, existingH2DataType, newH2DataType, type.toString());
        String alterSQL = sb.toString();
        logger.debug("Executing {}...", alterSQL);
        try(Statement statement = connection.createStatement()){
        	statement.execute(alterSQL);        	
        }
        catch(SQLException e) {
            throw new StorageException(String.format("could not update the datatype of %s in %s to %s for %s", columnName, tableName, newH2DataType, type.toString()), e);
        }
    }
}
