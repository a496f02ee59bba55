package com.melnodor.liveview.server.persistence.store.jdbc;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.SchemaBasedPersistenceStore;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.ImportedBaseModel;
import com.melnodor.liveview.server.persistence.model.util.DataConverter;
import com.melnodor.liveview.server.persistence.search.SearchQuery;
import com.melnodor.liveview.server.table.jdbc.JDBCTableUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;

import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Base Class for <b>JDBC</b> based connection store.
 * 
 *
 */
public abstract class JDBCPersistentStore extends SchemaBasedPersistenceStore {
	private DataSourceInfo dataSourceInfo;
	private JDBCTableUtil jdbcTableUtil = new JDBCTableUtil();

	private IJDBCModelPersistor persistor;
	private DataConverter dataConverter;

	private Connection connection;

	private Logger logger = LoggerFactory.getLogger(JDBCPersistentStore.class);

	/**
	 * The constructor looks up the {@link DataSourceInfo} used to initialize the JDBC connection
	 * 
	 * @param resourceType
	 *            - The type of resource that is persisted or loaded using the JDBC connection
	 * @param dataSourceRefName
	 *            - The name of the data source that is used to start the connection
	 * @param dataConverter
	 *            - Converter between the models and the database columns
	 * @throws LiveViewException
	 */
	public JDBCPersistentStore(
			ResourceType resourceType,
			String dataSourceRefName,
			DataConverter dataConverter) throws LiveViewException {
		super(resourceType);
		this.dataConverter = dataConverter;
		// Runs after dataConverter is set. A failed lookup throws, so a store is never built
		// without data source info.
		initDataSourceInfo(dataSourceRefName);
	}

	/**
	 * The constructor looks up the {@link DataSourceInfo} used to initialize the JDBC connection
	 * 
	 * @param resourceType
	 *            - The type of resource that is persisted or loaded using the JDBC connection
	 * @param dataSourceRefName
	 *            - The name of the data source that is used to start the connection
	 * @param dataConverter
	 *            - Converter between the models and the database columns
	 * @param allowImportActivation
	 * @throws LiveViewException
	 */
	public JDBCPersistentStore(
			ResourceType resourceType,
			String dataSourceRefName,
			DataConverter dataConverter,
			boolean allowImportActivation) throws LiveViewException {
		super(resourceType, allowImportActivation);
		this.dataConverter = dataConverter;
		initDataSourceInfo(dataSourceRefName);
	}

	/**
	 * Both lookup failures are logged with the data source name and rethrown as
	 * UNDERLYING_SB_EXCEPTION, which fails construction.
	 */
	private void initDataSourceInfo(String dataSourceRefName) throws LiveViewException {
		try {
			dataSourceInfo = jdbcTableUtil.getDataSourceInfo(dataSourceRefName);
		} catch (StreamBaseException | FileNotFoundException exception) {
			logger.warn(String.format("Error while fetching data source info '%s' : %s",
					dataSourceRefName, exception.getMessage()));
			throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(exception,
					exception.getMessage());
		}
	}

	@Override
	public void start() throws LiveViewException {
		// The DataSourceInfo factory is tried first. Only when it returns null does the store open
		// its own connection and fall back to the Connection-based factory.
		persistor = createJDBCModelPersistor(dataSourceInfo);
		if (persistor == null) {
			try {
				// The store owns this connection and closes it in stop(). On the DataSourceInfo
				// path it stays null.
				connection = dataSourceInfo.getConnection();
			} catch (StreamBaseException exception) {
				logger.warn(String.format("Error getting connection to data source '%s' : %s",
						dataSourceInfo.getDataSourceName(), exception.getMessage()));
				throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(exception,
						exception.getMessage());
			}
			persistor = createJDBCModelPersistor(connection);
		}
		// With assertions disabled, a null from the Connection-based factory surfaces as a
		// NullPointerException on the next line.
		assert persistor != null;
		persistor.start();
	}

	/**
	 * Instantiate the {@link IJDBCModelPersistor}
	 * 
	 * @param connection
	 *            - Connection to the data source configured in StreamBase
	 * @deprecated use {@link #createJDBCModelPersistor(DataSourceInfo)}
	 */
	@Deprecated
	protected abstract IJDBCModelPersistor createJDBCModelPersistor(
			Connection connection);

	/**
	 * Instantiate the {@link IJDBCModelPersistor} from the data source info.
	 * Returning null makes the store open a connection and use
	 * {@link #createJDBCModelPersistor(Connection)}
	 * 
	 * @param dataSourceInfo
	 */
	protected IJDBCModelPersistor createJDBCModelPersistor(
			DataSourceInfo dataSourceInfo) {
		return null;
	}

	/**
	 * Null until start() runs or setJDBCModelPersistor is called.
	 */
	protected IJDBCModelPersistor getJDBCModelJDBCModelPersistor() {
		return persistor;
	}

	protected DataSourceInfo getDataSourceInfo() {
		return dataSourceInfo;
	}

	/**
	 * @param persistor
	 */
	protected void setJDBCModelPersistor(IJDBCModelPersistor persistor) {
		// Replaces the persistor without calling its start().
		this.persistor = persistor;
	}

	@Override
	public void stop() throws LiveViewException {
		try {
			// Only the connection opened in start() is closed here. The isClosed check makes a
			// repeated stop() do nothing.
			if (connection != null && !connection.isClosed()) {
				connection.close();
			}
		} catch (SQLException e) {
			throw LiveViewExceptionType.JDBC_CONNECTION_CLOSE.error(e, connection, e.getMessage());
		}
	}

	@Override
	protected BaseModel doCreate(BaseModel data) throws LiveViewException {
		// Every data operation delegates to the persistor with the store's converter. Calling one
		// before start() or setJDBCModelPersistor throws NullPointerException.
		return persistor.create(data, dataConverter);
	}

	@Override
	protected BaseModel doSave(BaseModel data) throws LiveViewException {
		return persistor.save(data, dataConverter);
	}

	@Override
	@Deprecated
	protected void doDelete(long id) throws LiveViewException {
		persistor.delete(id);
	}

	@Override
	protected void doDelete(String guid) throws LiveViewException {
		persistor.delete(guid);
	}

	@Override
	public void handleFire(Set<ImportedBaseModel> importedResources) {
		super.handleFire(importedResources);
	}

	@Override
	@Deprecated
	public BaseModel loadById(long id) throws LiveViewException {
		return persistor.read(id, dataConverter);
	}

	@Override
	public BaseModel loadById(String guid) throws LiveViewException {
		return persistor.read(guid, dataConverter);
	}

	@Override
	public List<BaseModel> search(SearchQuery searchQuery) throws LiveViewException {
		return persistor.search(searchQuery, dataConverter);
	}

	@Override
	public DataStatus importdata(List<BaseModel> dataToImport,
			ServerUtilityDataProvider.DATA_POLICY dataPolicy) {
		return persistor.importData(dataToImport, dataPolicy, dataConverter);
	}

	@Override
	public String toString() {
		// type is the resource type passed to the superclass constructor.
		return String.format("Store for '%s' of type '%s'", type.toString(), "JDBC");
	}
}
