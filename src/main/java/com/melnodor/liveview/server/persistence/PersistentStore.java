package com.melnodor.liveview.server.persistence;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.search.SearchQuery;

import java.util.List;

/**
 * An interface for persistent storage of meta data of a resource type
 *
 */
public interface PersistentStore {

    /**
     * In BasePersistentStore, listeners get added, modified and deleted events after create, save
     * and delete complete, and added or modified events for imported entries through handleFire.
     */
    boolean addPersistentStoreChangeListener(PersistentStoreChangeListener listener);

    /**
     * In BasePersistentStore this returns false for a listener that was never registered.
     */
    boolean removePersistentStoreChangeListener(PersistentStoreChangeListener listener);

    /**
     * Lifecycle of a single store. BasePersistentStoreFactory.stop() calls stop on each store it
     * holds, then drops them all.
     */
    void start() throws LiveViewException;

    void stop() throws LiveViewException;

    /**
     *
     * @param data the data to store
     * @return the created data
     * @throws LiveViewException If there are any errors storing the data to the persistent store
     */
    BaseModel create(BaseModel data) throws LiveViewException;

    /**
     *
     * @param guid the id of the data to delete
     * @throws LiveViewException If there are any errors deleting the data from the persistent store
     */
    void delete(String guid) throws LiveViewException;

    /**
     *
     * @param data the data to save
     * @return the saved data
     * @throws LiveViewException If there are any errors storing the data in the persistent store
     */
    BaseModel save(BaseModel data) throws LiveViewException;

    /**
     *
     * @param guid the id of the data to load
     * @return the loaded data
     * @throws LiveViewException If there are any errors loading the BaseModel instance from the persistent store
     */
    BaseModel loadById(String guid) throws LiveViewException;

    /**
     *
     * @param query the search query
     * @return the matching data
     * @throws LiveViewException If there are any errors performing the search on the persistent store
     */
    List<BaseModel> search(SearchQuery query) throws LiveViewException;

    /**
     *
     * @param id the id of the data to delete
     * @throws LiveViewException If there are any errors deleting the base model from the persistent store
     */
    @Deprecated
    void delete(long id) throws LiveViewException;

    /**
     *
     * @param id the id of the data to load
     * @return the loaded data
     * @throws LiveViewException if there are any errors loading the model from the persistent store
     */
    @Deprecated
    BaseModel loadById(long id) throws LiveViewException;

    /**
     * Method that allows importing of data supplied as a list of BaseModel(s) into a persistent store bearing in
     * mind the data policy provided
     *
     * @param data the data to be imported
     * @param dataPolicy the data policy to apply during the import
     *
     * @return the status of the import process
     */
    DataStatus importdata(List<BaseModel> data, ServerUtilityDataProvider.DATA_POLICY dataPolicy);

    /**
     * Utility method that allows the specific implementation a way to export a particular resources data
     * and returns a list of BaseModel corresponding to the exported data
     *
     * @return List of BaseModel objects
     * @throws LiveViewException if there are any errors exporting the data
     */
    List<BaseModel> exportData() throws LiveViewException;
}
