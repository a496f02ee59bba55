/*
 * Binds a JDBC persistent store to the metadata data source named in LiveViewProperties, with a
 * JavaDataConverter, and makes every persistor it creates an LDMJdbcPersistor. The persistor's
 * schema is looked up in StorageSchemaRegistry by the store's resource type.
 */
package com.melnodor.liveview.server.persistence.ldm.jdbc;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.StorageSchemaRegistry;
import com.melnodor.liveview.server.persistence.model.util.JavaDataConverter;
import com.melnodor.liveview.server.persistence.store.jdbc.IJDBCModelPersistor;
import com.melnodor.liveview.server.persistence.store.jdbc.JDBCPersistentStore;
import com.melnodor.sb.jdbc.DataSourceInfo;

import java.sql.Connection;

public class LDMJdbcStore  extends JDBCPersistentStore
{
	public LDMJdbcStore(ResourceType type) throws LiveViewException
	{
		super(type, LiveViewProperties.SecondaryStorage.JDBC_DATA_SOURCE_FOR_METADATA, new JavaDataConverter());
	}
	
	public LDMJdbcStore(ResourceType type, boolean activateOnImport) throws LiveViewException
	{
		super(type, LiveViewProperties.SecondaryStorage.JDBC_DATA_SOURCE_FOR_METADATA, new JavaDataConverter(), activateOnImport);		
	}

	@Override
	public void start() throws LiveViewException
	{
		// The cast holds because the factory method below returns an LDMJdbcPersistor. The
		// persistor is registered with the super class before it is started.
		LDMJdbcPersistor persistor = (LDMJdbcPersistor)createJDBCModelPersistor(super.getDataSourceInfo());
		super.setJDBCModelPersistor(persistor);
		persistor.start();
	}
	
	@Override
	protected IJDBCModelPersistor createJDBCModelPersistor(DataSourceInfo dataSourceInfo)
	{
		// The store passes itself as the last argument, so the persistor receives a reference back
		// to this store.
		return new LDMJdbcPersistor(type, dataSourceInfo, StorageSchemaRegistry.getSchema(type), super.isActivateOnImport(), this);
	}
	
	@Override
	@Deprecated
	protected IJDBCModelPersistor createJDBCModelPersistor(Connection connection)
	{
		return new LDMJdbcPersistor(type, connection, StorageSchemaRegistry.getSchema(type));
	}
}
