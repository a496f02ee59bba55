package com.melnodor.liveview.server.persistence;

import com.melnodor.liveview.server.persistence.annotations.Content;
import com.melnodor.liveview.server.persistence.annotations.Storage;
import com.melnodor.liveview.server.persistence.annotations.SystemField;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 *
 * A Static class used to register and lookup storage schemas for known resources
 *
 */
public class StorageSchemaRegistry {

    /**
     * Static, shared by all callers and keyed by ResourceType, so registering a type again
     * replaces its schema.
     */
    private static HashMap<ResourceType, StorageSchema> schemas = new HashMap<>();

    /**
     * Create the schema for the given resource from its annotations and register it
     *
     * @param prefix the prefix of the storage name
     * @param resourceType the specified resource to create the schema for
     *
     * @throws IllegalArgumentException if the resource class defines too many primary or identity fields
     */
    public static void registerStorageSchema(String prefix, ResourceType resourceType) {
        createAndRegisterSchema(prefix, resourceType);
    }

    /**
     * Register the schema for the given resource
     *
     * @param resourceType the resource to register the schema for
     * @param schema the schema to register
     *
     * @throws IllegalArgumentException if the schema is missing, has no storage name or has no primary key
     */
    public static void registerStorageSchema(String prefix, ResourceType resourceType, StorageSchema schema) {
        // Only this path validates. Schemas built from annotations are stored without the
        // storage-name and primary-key checks.
        validateStorageSchema(schema);
        schemas.put(resourceType, schema);
    }

    /**
     * Returns the storage schema for the given resource
     *
     * @param resourceType the resource to look up
     * @return the storage schema
     * @throws IllegalArgumentException if a registered schema was not found
     */
    public static StorageSchema getSchema(ResourceType resourceType) {
        // Construction of a SchemaBasedPersistenceStore depends on this lookup succeeding.
        StorageSchema schema = schemas.get(resourceType);
        if (schema == null) {
            throw new IllegalArgumentException(String.format("%s does not have a storage schema", resourceType.toString()));
        }
        return schema;
    }

    private static void createAndRegisterSchema(String prefix, ResourceType type) {

        if (prefix == null) {
            prefix = "";
        }
        Class<?> clazz = type.getClazz();
        // A type whose getClazz returns null is not registered, and no error is raised.
        if (clazz != null) {
            Content contentAnnotation = clazz.getAnnotation(Content.class);
            Storage storageAnnotation = clazz.getAnnotation(Storage.class);

            // The default base name is the type's string form plus "s", e.g. "Alert" becomes
            // "Alerts".
            String baseEntity = type.toString() + "s";
            if (storageAnnotation != null && storageAnnotation.name() != null) {
                baseEntity = storageAnnotation.name();
            }

            StorageSchema schema = new StorageSchema(prefix, baseEntity);
            // Subclass fields are added first, and a superclass field of the same name replaces
            // the entry. Primary and identity marks count across the whole hierarchy, so a second
            // mark anywhere throws.
            while (clazz != null) {
                //Walk up the class hierarchy, starting with the resource class, collecting annotated system fields
                for (Field field : clazz.getDeclaredFields()) {
                    SystemField sysFieldAnnotation = field.getAnnotation(SystemField.class);
                    if (sysFieldAnnotation != null) {
                        schema.addSystemField(field.getName(), field.getType());
                        if (sysFieldAnnotation.primary()) {
                            if (schema.getPrimaryKey() != null) {
                                throw new IllegalArgumentException(String.format("Too many primary fields in %s", type.toString()));
                            }
                            schema.setPrimaryKey(field.getName());
                        }
                        if (sysFieldAnnotation.identity()) {
                            if (schema.getIdentityKey() != null) {
                                throw new IllegalArgumentException(String.format("Too many identity fields in %s", type.toString()));
                            }
                            schema.setIdentityKey(field.getName());
                        }
                    }
                }
                clazz = clazz.getSuperclass();
            }

            if (contentAnnotation != null && contentAnnotation.enabled()) {
                if (!contentAnnotation.updatable() ) {
                    // The content field is always named "data". A system field named "data" makes
                    // setContentField throw.
                    schema.setContentField("data", false);
                } else {
                    schema.setContentField("data", true);
                }
            }
            schemas.put(type, schema);

        }

    }

    private static void validateStorageSchema(StorageSchema schema) {
        //Check for Nulls
        if (schema != null) {

            // A name made only of whitespace counts as missing.
            if (schema.getStorageName() == null || schema.getStorageName().trim().isEmpty()) {
                throw new IllegalArgumentException(String.format("Schema: %s does not have a storage name", schema.toString()));
            }

            //Should have a primary key...
            if (schema.getPrimaryKey() == null) {
                throw new IllegalArgumentException(String.format("Schema: %s does not have a primary key", schema.toString()));
            }

        } else {
            throw new IllegalArgumentException("Storage schema missing");
        }
    }
}
