package com.melnodor.liveview.server.persistence;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.util.JSONDataConverter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base implementation of PersistentStoreFactory that manages the persistent stores per resource type
 * and the storage type in use
 *
 */

public abstract class BasePersistentStoreFactory implements PersistentStoreFactory {
    private static Logger LOGGER = LoggerFactory.getLogger(BasePersistentStoreFactory.class);

    /**
     * A plain HashMap that subclasses fill in start() and that stop() empties. A type without an
     * entry yields null from lookups.
     */
    protected Map<ResourceType, PersistentStore> stores = new HashMap<>();
    /**
     * Volatile so that a getPersistentStore call on another thread sees the effect of start or
     * stop.
     */
    protected volatile boolean started = false;

    private PSTORE_TYPE storageType; //Default H2
    private JSONDataConverter jsonDataConverter;

    /**
     * Separate reader and writer mappers, so a subclass that reconfigures one leaves the other
     * alone.
     */
    private ObjectMapper writerMapperFactoryWide = new ObjectMapper();
    private ObjectMapper readerMapperFactoryWide  = new ObjectMapper();

    public static enum PSTORE_TYPE {
        H2, JDBC, DTM;

        /**
         * Returns null when nothing matches, including for a null name. With ignoreCase, "h2"
         * yields H2; without it, only "H2" does.
         */
        public static PSTORE_TYPE parse(String resourceType, boolean ignoreCase) {
            for (PSTORE_TYPE storageType : PSTORE_TYPE.values()) {
                String toString = storageType.toString();
                if (ignoreCase) {
                    if (toString.equalsIgnoreCase(resourceType)) {
                        return storageType;
                    }
                } else {
                    if (toString.equals(resourceType)) {
                        return storageType;
                    }
                }
            }
            return null;
        }
    }

    protected void setStorageType(PSTORE_TYPE storageType) {
        this.storageType = storageType;
    }

    public PSTORE_TYPE getStorageType() {
        // An unset storage type falls back to H2 on first read and is kept from then on.
        if (storageType == null) {
            storageType = PSTORE_TYPE.H2;
        }
        return storageType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void start() throws LiveViewException;

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() throws LiveViewException {
        // If a store's stop throws, the later stores are not stopped, the map is not cleared and
        // started stays true.
        for (PersistentStore store : stores.values()) {
            LOGGER.debug(String.format("Stopping store %s", store));
            store.stop();
        }
        stores.clear();
        started = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PersistentStore getPersistentStore(ResourceType type) throws LiveViewException {
        // Before start, or after stop, this throws instead of returning null.
        if (!started) {
            throw new IllegalStateException(String.format("%s has not been started...",this.getClass().getSimpleName()));
        }
        return stores.get(type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Map<ResourceType, JsonNode> exportMetaData(Set<ResourceType> resourceTypes) throws LiveViewException {
        Map<ResourceType, JsonNode> results = new HashMap<>();
        try {
            // Each requested type must have a store in the map. A single IOException fails the
            // whole export; no partial result is returned.
            Iterator<ResourceType> resourceIterator = resourceTypes.iterator();
            while (resourceIterator.hasNext()) {
                ResourceType type = resourceIterator.next();
                results.put(type, getJsonNode(this.stores.get(type).exportData(), type));
            }
        } catch (IOException io) {
            throw LiveViewExceptionType.EXPORT_DATA_FAILURE.error(io, io.getMessage());
        }
        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<ResourceType, DataStatus> importMetaData(Map<ResourceType, JsonNode> mappedDataToImport, ServerUtilityDataProvider.DATA_POLICY dataPolicy) throws LiveViewException {

        // Unlike exportMetaData, this method is not synchronized.
        Map<ResourceType, DataStatus> results = new HashMap<>();

        Iterator<Map.Entry<ResourceType, JsonNode>> entries = mappedDataToImport.entrySet().iterator();

        while (entries.hasNext()) {

            Map.Entry<ResourceType, JsonNode> entry = entries.next();

            ResourceType resourceTupe = entry.getKey();
            DataStatus dataStatus;
            // Any failure, including a type with no store, becomes an ERROR status for that type
            // only, so the other types still import. The details take the exception message, which
            // may be null.
            try {
                List<BaseModel> modeledData = getBaseModels(resourceTupe, entry.getValue());
                dataStatus = this.stores.get(resourceTupe).importdata(modeledData, dataPolicy);
            } catch (Exception e) {
                dataStatus = new DataStatus(DataStatus.STATUS.ERROR, e.getMessage());
            }

            results.put(resourceTupe, dataStatus);

        }
        return results;
    }

    /**
     * Utility that takes the BaseModel type and converts into a JSONNode
     *
     * @param data the data to convert
     * @param resourceType the resource type for the converter (Usefull if the converter needs to be decided per
     * ResourceType
     * @return a JSONNode representation of th list of Base models
     * @throws IOException if there is an issue converting the data
     */
    protected JsonNode getJsonNode(List<BaseModel> data, ResourceType resourceType) throws IOException {
        // Conversion can be ResourceType dependent, but we keep it the same for all resources right now
        JsonNode jsonNode = getJSONDataConverter().convertToJsonNode(data, getWriterMapper(resourceType));
        return jsonNode;
    }

    /**
     * Utility that converts the JsonNode read on import to a usable collection of BaseModel objects
     *
     * @param resourceType the resource where the data was imported from
     * @param jsonNode a JsonNode BaseModel List
     * @return a collection of BaseModel read from Json
     * @throws LiveViewException if there is an issue converting the JSONNode to BaseModels
     */
    protected List<BaseModel> getBaseModels(ResourceType resourceType, JsonNode jsonNode) throws LiveViewException {

        // Conversion can be ResourceType dependent, but we keep it the same for all resources right now
        List<BaseModel> resultList = getReaderMapper(resourceType).convertValue(jsonNode, new TypeReference<List<BaseModel>>() {});
        return resultList;
    }

    /**
     * Utility that can be overridden by a subclass in the event that a special writer mapper is needed based on the resource type
     *
     * @param resourceType the resource type to write
     * @return the mapper used to write data of the resource type
     */
    protected ObjectMapper getWriterMapper(ResourceType resourceType) {
        return writerMapperFactoryWide;
    }

    /**
     * Utility that can be overridden by a subclass in the event that a special reader mapper is needed based on
     * the resource type
     *
     * @param resourceType the resource type to read
     * @return the mapper used to read data of the resource type
     */
    protected ObjectMapper getReaderMapper(ResourceType resourceType) {
        return readerMapperFactoryWide;
    }

    /**
     * Gets a JSON Data suitable converter for this store type
     *
     * @return JSONDataConverter type
     */
    protected JSONDataConverter getJSONDataConverter() {
        // Created lazily on first use and reused for later conversions.
        if (jsonDataConverter == null) {
            jsonDataConverter = new JSONDataConverter();
        }
        return jsonDataConverter;
    }
}
