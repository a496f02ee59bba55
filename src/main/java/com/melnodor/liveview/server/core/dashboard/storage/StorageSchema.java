/*
 * Describes how one resource type is stored: a storage name, and ordered named system fields that
 * each map to a Java property and type. It also names which system field is the primary key,
 * optionally which is the identity key, and a content field name that must not be a system field.
 * A field must be added before it can be made a key; StorageSchemaProvider builds these schemas
 * from annotations.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import java.util.Collection;
import java.util.LinkedHashMap;

public class StorageSchema implements Cloneable {
    private String storageName;

    /**
     * Insertion order is kept, so getSystemFields and clone preserve the order in which fields
     * were added.
     */
    private LinkedHashMap<String, StorageSchema.Field> systemFields;

    private Field primaryKey;

    private Field identityKey;

    private String contentField;

    public StorageSchema(String storageName) {
        this.storageName = storageName;
        this.systemFields = new LinkedHashMap<>();
    }

    public String getStorageName() {
        return storageName;
    }

    /**
     * Names are exact map keys, and adding the same name twice throws IllegalArgumentException.
     */
    public Field addSystemField(String name, String propertyName, Class<?> dataType) {
        if (this.systemFields.containsKey(name)) {
            throw new IllegalArgumentException(String.format("System Field with name as '%s' already exists.", name));
        }

        Field field = new Field(name, propertyName, dataType);
        this.systemFields.put(name, field);

        return field;
    }

    /**
     * A live view of the map's values, which reflects later additions.
     */
    public Collection<Field> getSystemFields() {
        return this.systemFields.values();
    }

    public Field getSystemField(String name) {
        return this.systemFields.get(name);
    }

    /**
     * Calling again replaces the earlier primary key; only StorageSchemaProvider rejects a second
     * one.
     */
    public void setPrimaryKey(String fieldName) {
        Field field = this.systemFields.get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException(String.format("%s does not exist in schema as system field", fieldName));
        }

        this.primaryKey = field;
    }

    public Field getPrimaryKey() {
        return primaryKey;
    }

    public void setIdentityKey(String fieldName) {
        Field field = this.systemFields.get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException(String.format("%s does not exist in schema as system field", fieldName));
        }
        this.identityKey = field;
    }

    public Field getIdentityKey() {
        return identityKey;
    }

    /**
     * Checked only against the system fields present at call time; a system field with the same
     * name added later is not rejected. Passing null leaves no content field.
     */
    public void setContentField(String fieldName) {
        Field field = this.systemFields.get(fieldName);
        if (field != null) {
            throw new IllegalArgumentException(String.format("%s is already defined as system field", fieldName));
        }
        this.contentField = fieldName;
    }

    public String getContentField() {
        return this.contentField;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        StorageSchema clone = new StorageSchema(this.storageName);

        for (StorageSchema.Field field : this.getSystemFields()) {
            clone.addSystemField(field.getName(), field.getPropertyName(), field.getDataType());
        }

        clone.setPrimaryKey(this.getPrimaryKey().getName());
        if (this.getIdentityKey() != null) {
            clone.setIdentityKey(this.getIdentityKey().getName());
        }
        clone.setContentField(this.getContentField() == null ? null : this.getContentField());

        return clone;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("StorageSchema [storageName=");
        builder.append(storageName);
        builder.append(", systemFields=");
        builder.append(systemFields);
        builder.append(", primaryKey=");
        builder.append(primaryKey);
        builder.append(", contentField=");
        builder.append(contentField);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Has no setters, so it cannot change after construction. name is the schema key, and
     * propertyName is the Java field it came from.
     */
    public static class Field {
        private String name;

        private Class<?> dataType;

        private String propertyName;

        public Field(String name, String propertyName, Class<?> dataType) {
            super();
            this.name = name;
            this.propertyName = propertyName;
            this.dataType = dataType;
        }

        public String getName() {
            return this.name;
        }

        public String getPropertyName() {
            return this.propertyName;
        }

        public Class<?> getDataType() {
            return this.dataType;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Field [name=");
            builder.append(name);
            builder.append(", propertyName=");
            builder.append(propertyName);
            builder.append(", dataType=");
            builder.append(dataType);
            builder.append("]");
            return builder.toString();
        }
    }
}
