/*
 * Builds a StorageSchema, when the class loads, for each ResourceType that has a class, by reading
 * annotations, and hands them out through getSchema. The storage name comes from @Storage, or else
 * from the type's toString plus "s". System fields come from @SystemField on the class and all its
 * superclasses, and the content field is "data" unless @Content disables it. Any
 * IllegalArgumentException thrown here fails class initialization, so the whole class becomes
 * unusable.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;
import com.melnodor.liveview.server.core.dashboard.SystemField;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;

import java.lang.reflect.Field;
import java.util.HashMap;

public class StorageSchemaProvider {
    private static HashMap<ResourceType, StorageSchema> schemas = new HashMap<>();

    static {
        for (ResourceType type : ResourceType.values()) {
            Class<?> clazz = type.getClazz();

            if (clazz != null) {
                Content contentAnnotation = clazz.getAnnotation(Content.class);
                Storage storageAnnotation = clazz.getAnnotation(Storage.class);
                // A type printing as DASHBOARD gets "DASHBOARDs" unless @Storage gives a name.
                String storageName = type.toString() + "s";

                if (storageAnnotation != null && storageAnnotation.name() != null) {
                    storageName = storageAnnotation.name();
                }
                StorageSchema schema = new StorageSchema(storageName);

                // collect system fields from the class and all its superclasses
                while (clazz != null) {
                    // Subclass fields are visited before superclass fields, so they come first in
                    // the schema. A superclass field with the same system name hits
                    // addSystemField's duplicate error.
                    for (Field field : clazz.getDeclaredFields()) {
                        SystemField sysFieldAnnotation = field.getAnnotation(SystemField.class);

                        if (sysFieldAnnotation != null) {
                            String sysFieldName = sysFieldAnnotation.name();
                            // A blank or all-space annotation name falls back to the Java field
                            // name.
                            if (sysFieldName.trim().length() == 0) {
                                sysFieldName = field.getName();
                            }

                            // The property name is always the Java field name, even when the
                            // system name differs.
                            schema.addSystemField(sysFieldName, field.getName(), field.getType());

                            if (sysFieldAnnotation.primary()) {
                                // At most one primary field and one identity field across the
                                // whole class hierarchy.
                                if (schema.getPrimaryKey() != null) {
                                    throw new IllegalArgumentException(String.format("Too many primary fields in %s",
                                            type.toString()));
                                }
                                schema.setPrimaryKey(sysFieldName);
                            }

                            if (sysFieldAnnotation.identity()) {
                                if (schema.getIdentityKey() != null) {
                                    throw new IllegalArgumentException(String.format("Too many identity fields in %s",
                                            type.toString()));
                                }
                                schema.setIdentityKey(sysFieldName);
                            }
                        }
                    }

                    clazz = clazz.getSuperclass();
                }

                // A missing @Content counts as enabled. No system field may be named "data", or
                // setContentField throws.
                if (contentAnnotation == null || contentAnnotation.enabled()) {

                    schema.setContentField("data");
                }

                // Types whose class is null get no entry, so getSchema throws for them.
                schemas.put(type, schema);
            }
        }

    }

    /**
     * Throws IllegalArgumentException instead of returning null for an unknown type.
     */
    public static StorageSchema getSchema(ResourceType type) {
        StorageSchema schema = schemas.get(type);

        if (schema == null) {
            throw new IllegalArgumentException(String.format("%s does not have a storage schema", type.toString()));
        }
        return schema;
    }

    public static void main(String[] args) {
        // Prints each schema in turn, and stops with an exception at the first type that has no
        // schema.
        for (ResourceType type : ResourceType.values()) {
            System.out.println(getSchema(type));
        }
    }
}
