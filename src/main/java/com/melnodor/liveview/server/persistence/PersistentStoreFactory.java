package com.melnodor.liveview.server.persistence;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;

import java.util.Map;
import java.util.Set;

/**
 * <p>
 * An interface to be implemented by a specific Persistent Store type to provide start and stop methods allowing for cleanup or
 * preparation of the required persistence resources.
 * </p>
 *
 * <p>
 * Implementation classes are also responsible for resolving and managing persistent store items referenced by their relevant resource type, and must create
 * these items to manage resources as required.
 * </p>
 *
 *
 */
public interface PersistentStoreFactory {

    /**
     * Starts this factory and prepares its persistent stores
     */
    void start() throws LiveViewException;

    /**
     * Stops this factory and its persistent stores
     */
    void stop() throws LiveViewException;

    /**
     * Returns the handler to the requested persistent store
     *
     * @param type the resource type that the persistent store is handling
     *
     * @return the persistent store that has started and mapped to handle a particular resource
     *
     * @throws LiveViewException if the persistent store cannot be provided
     */
    PersistentStore getPersistentStore(ResourceType type) throws LiveViewException;

    /**
     * Returns the set of supported resources for this persistent store implementation
     *
     * @return a set of resource type that can be managed by the PersistentStore implementation associated with
     * this factory.
     */
    Set<ResourceType> getSupportedResources();


    /**
     * Method used to export meta data from the persistent store
     *
     * @param resourceTypes the resource types to be exported
     *
     * @return an JSONNode mapping for each resource type handled by this Persistent Store implementation
     *
     * @throws LiveViewException if the export fails
     */
    Map<ResourceType, JsonNode> exportMetaData(Set<ResourceType> resourceTypes) throws LiveViewException;

    /**
     * Method used to import meta data into the persistent store
     *
     * @param mappedDataToImport the data to import per resource type
     * @param dataPolicy the import policy to use
     *
     * @return a mapping from the ResourceType being imported to the current status ({@code DataStatus}) of the import
     * operation
     *
     * @throws LiveViewException if the import fails
     */
    public Map<ResourceType, DataStatus> importMetaData(Map<ResourceType, JsonNode> mappedDataToImport, ServerUtilityDataProvider.DATA_POLICY dataPolicy) throws LiveViewException;
}
