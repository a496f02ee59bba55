package com.melnodor.liveview.server.persistence;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;

/**
 * A specific implementation for schema based storage where by is typical to define a schema for persistent storage
 *
 */
public abstract class SchemaBasedPersistenceStore extends BasePersistentStore {
    /**
     * Set by every constructor. The registry-based constructors guarantee a non-null schema; the
     * schema-taking ones store the argument as given.
     */
    protected StorageSchema schema;

    /**
     * Constructs a SchemaBasedPersistentStore using a pre-registered StorageSchema from the {@code StorageSchemaRegistry}.
     *
     * @param type the resource type for this store
     *
     * @throws LiveViewException if there is an issue getting the schema from store
     */
    public SchemaBasedPersistenceStore(ResourceType type) throws LiveViewException {
        super(type);
        try {
            // The schema must be registered for this type before construction. The registry's
            // IllegalArgumentException is rethrown as a LiveViewException.
            this.schema = StorageSchemaRegistry.getSchema(type);
        } catch (Exception e) {
            throw LiveViewExceptionType.error(e);
        }
    }

    /**
     * Constructs a SchemaBasedPersistentStore using a pre-registered StorageSchema from the {@code StorageSchemaRegistry}.
     * Provides a way to indicate that imported data should be activated
     *
     * @param type the resource type for this store
     *
     * @throws LiveViewException if there is an issue getting the schema from store
     */
    public SchemaBasedPersistenceStore(ResourceType type, boolean activateOnImport) throws LiveViewException {
        // Same registry lookup as above, after recording whether imported data is activated.
        super(type, activateOnImport);
        try {
            this.schema = StorageSchemaRegistry.getSchema(type);
        } catch (Exception e) {
            throw LiveViewExceptionType.error(e);
        }
    }

    /**
     * Constructs a SchemaBasedPersistentStore for a specific resource type and a StorageSchema for this data.
     *
     * @param type the resource type for this store
     * @param schema the storage schema for this store
     *
     * @throws LiveViewException if there is an issue setting up the store
     */
    public SchemaBasedPersistenceStore(ResourceType type, StorageSchema schema) throws LiveViewException {
        super(type);
        try {
            // The supplied schema is neither validated nor registered in StorageSchemaRegistry.
            this.schema = schema;

        } catch (Exception e) {
            throw LiveViewExceptionType.error(e);
        }
    }

    /**
     * Constructs a SchemaBasedPersistentStore for a specific resource type and a StorageSchema for this data. Provides a
     * way to indicate that imported data should be activated
     *
     * @param type the resource type for this store
     * @param schema the storage schema for this store
     *
     * @throws LiveViewException if there is an issue setting up the store
     */
    public SchemaBasedPersistenceStore(ResourceType type, StorageSchema schema, boolean activateOnImport) throws LiveViewException {
        super(type, activateOnImport);
        try {
            this.schema = schema;
        } catch (Exception e) {
            throw LiveViewExceptionType.error(e);
        }
    }
}
