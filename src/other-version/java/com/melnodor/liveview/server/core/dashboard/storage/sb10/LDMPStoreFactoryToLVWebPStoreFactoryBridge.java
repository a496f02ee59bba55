/*
 * Plugs a type-specific factory into the base factory. doStart maps the wrapped factory's storage
 * kind onto JDBC or DTM, then registers, for each supported resource type, the persistence-layer
 * store held by that factory's bridge store. getJsonNode and getBaseModels move data between
 * persistence-layer models and JSON by passing through the dashboard models, using the translator
 * from that type's bridge. Every resource type passed in must be an LDM_LVWebResourceType, and
 * every store the wrapped factory returns must be an LVWebPStoreToLDMPStoreBridge, or the casts
 * fail.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.persistence.BasePersistentStore;
import com.melnodor.liveview.server.persistence.BasePersistentStoreFactory;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.model.BaseModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LDMPStoreFactoryToLVWebPStoreFactoryBridge extends LVWebBasePersistentStoreFactory {
    private LVWebSB10AbstractPStorePersistentFactory typeSpecificLVWebPFactoryImpl;

    protected LDMPStoreFactoryToLVWebPStoreFactoryBridge(LVWebSB10AbstractPStorePersistentFactory lvWebSB10AbstractTypeSpecificPersistentFactory) {
        this.typeSpecificLVWebPFactoryImpl = lvWebSB10AbstractTypeSpecificPersistentFactory;
    }

    @Override
    public void doStart() throws Exception {
        // First set storageType
        switch (typeSpecificLVWebPFactoryImpl.getStorageType()) {
            case JDBC: {
                // Replaces the H2 default that start set just before calling doStart.
                setStorageType(BasePersistentStoreFactory.PSTORE_TYPE.JDBC);
                break;
            }
            case DTM: {
                setStorageType(BasePersistentStoreFactory.PSTORE_TYPE.DTM);
                break;
            }
            default: {
                // Any other storage kind throws here, and start rethrows it as
                // ERROR_STARTING_DATA_STORE.
                throw new IllegalStateException(String.format("%s is not supported", 
                    typeSpecificLVWebPFactoryImpl.getStorageType().toString()));
            }
        }

        // Runs after start has filled the supported set, so legacy types and VERSION get no store.
        for (ResourceType resourceType : getSupportedResources()) {
            BasePersistentStore ldmStoreImpl = getLDMPStoreBridge(resourceType).getLDMBasedPersistentStoreImpl();
            stores.put(resourceType, ldmStoreImpl);
        }
    }

    private LVWebPStoreToLDMPStoreBridge getLDMPStoreBridge (ResourceType type) throws StorageException {
        LDM_LVWebResourceType ldm_LVWebResourceType = (LDM_LVWebResourceType) type;
        LVWebPStoreToLDMPStoreBridge pStoreBridge = (LVWebPStoreToLDMPStoreBridge)
        typeSpecificLVWebPFactoryImpl.getPersistentStore(ldm_LVWebResourceType.getLVWebResourceTypeEnum());
        return pStoreBridge;
    }

    protected JsonNode getJsonNode(List<BaseModel> data, ResourceType resourceType) throws IOException {
        try {
            LDMModelToLVWebModelTranslator modelTranslator = getLDMPStoreBridge(resourceType).getTranslator();
            // Each persistence-layer model is turned into its dashboard form with parse; Jackson
            // then converts the whole list into one JSON array node.
            List<com.melnodor.liveview.server.core.dashboard.model.BaseModel> lvWebBaseModels = new ArrayList<>(data.size());
            for (com.melnodor.liveview.server.persistence.model.BaseModel ldmBaseModel : data) {
                lvWebBaseModels.add(modelTranslator.parse(ldmBaseModel));
            }
            return (JsonNode) objectMapper.convertValue(lvWebBaseModels, JsonNode.class);
        }
        catch (StorageException e) {
            // A failure to obtain the bridge or its translator is reported as an IOException
            // wrapping the StorageException.
            throw new IOException(e);
        }
    }

    protected List<com.melnodor.liveview.server.persistence.model.BaseModel> getBaseModels(ResourceType resourceType,
    JsonNode jsonNode) throws LiveViewException {

        try {
            LDMModelToLVWebModelTranslator modelTranslator = getLDMPStoreBridge(resourceType).getTranslator();
            // The element type is the model class of the wrapped dashboard type, so Jackson builds
            // objects of that class from the node.
            CollectionType collectionType = objectMapper.getTypeFactory().constructCollectionType(List.class,
                ((LDM_LVWebResourceType) resourceType).getLVWebResourceTypeEnum().getClazz());
            List<? extends com.melnodor.liveview.server.core.dashboard.model.BaseModel> lvWebBaseModels = objectMapper.convertValue(jsonNode, collectionType);
            List<com.melnodor.liveview.server.persistence.model.BaseModel> ldmBaseModels = new ArrayList<>(lvWebBaseModels.size());
            for (com.melnodor.liveview.server.core.dashboard.model.BaseModel lvWebBaseModel : lvWebBaseModels) {
                com.melnodor.liveview.server.persistence.model.BaseModel ldmBaseModel = modelTranslator.convert(lvWebBaseModel);
                // Each converted model is stamped with the resource type it is being imported for.
                ldmBaseModel.setType(resourceType);
                ldmBaseModels.add(ldmBaseModel);
            }
            return ldmBaseModels;
        }
        catch (StorageException e) {
            // A failure to obtain the translator is reported as an IMPORT_DATA_FAILURE error.
            throw LiveViewExceptionType.IMPORT_DATA_FAILURE.error(e, e.getMessage());
        }
    }
}
