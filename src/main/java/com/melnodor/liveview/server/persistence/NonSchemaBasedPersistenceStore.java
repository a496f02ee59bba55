package com.melnodor.liveview.server.persistence;

/**
 * A specific implementation of {@code BasePersistentStore} which does not use a schema to store and represent it's meta data which
 * can be expected to be different between different implementations of the data store
 * 
 */

public abstract class NonSchemaBasedPersistenceStore extends BasePersistentStore {

    /**
     * Adds no behaviour. Unlike the schema-based store, no StorageSchema is looked up for the
     * type.
     */
    public NonSchemaBasedPersistenceStore(ResourceType type) {
        super(type);
    }

    public NonSchemaBasedPersistenceStore(ResourceType type, boolean acitvateOnImport) {
        super(type, acitvateOnImport);
    }

}
