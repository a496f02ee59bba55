package com.melnodor.liveview.server.persistence.store.jdbc;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.util.DataConverter;
import com.melnodor.liveview.server.persistence.search.SearchQuery;

import java.util.List;

/**
 * {@link IJDBCModelPersistor} class is used to define the interactions with any JDBC based DB.
 * 
 * This interface should be implemented for any JDBC based store to allow for direct interaction.
 * 
 *
 */
public interface IJDBCModelPersistor {

	/**
	 * Start and provide information required to start the JDBC store
	 *
	 */
	void start() throws LiveViewException;

	/**
	 * Persist or create the data into the data store
	 * 
	 * @param data - Data to be entered into the database 
	 * @param dataConverter - Converter to give an instance representing the database columns
	 */
	BaseModel create(BaseModel data, DataConverter dataConverter) throws LiveViewException;

	/**
	 * Save the data into the data store
	 */
	BaseModel save(BaseModel data, DataConverter dataConverter) throws LiveViewException;

	/**
	 * Search the data store for data matching the query
	 */
	List<BaseModel> search(SearchQuery searchQuery, DataConverter dataConverter) throws LiveViewException;

	/**
	 * Read the data with the given id
	 * @deprecated Use {@link #read(String, DataConverter)}
	 */
	@Deprecated
	BaseModel read(long id, DataConverter dataConverter) throws LiveViewException;

	/**
	 * Read the data with the given guid
	 */
	BaseModel read(String guid, DataConverter dataConverter) throws LiveViewException;

	/**
	 * Delete the data with the given id
	 */
	@Deprecated
	void delete(long id) throws LiveViewException;

	/**
	 * Delete the data with the given guid
	 */
	void delete(String guid) throws LiveViewException;

	/**
	 * Import the data into the data store using the given policy
	 */
	DataStatus importData(List<BaseModel> dataToImport, ServerUtilityDataProvider.DATA_POLICY dataPolicy,
			DataConverter dataConverter);

}
