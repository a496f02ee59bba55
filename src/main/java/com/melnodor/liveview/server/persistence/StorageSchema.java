package com.melnodor.liveview.server.persistence;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * <p>
 * Describes the organization of "column"-like datum in a persistent repository.
 * </p>
 *
 * <p>
 * A storage schema has a list of <b>system fields</b>, each with a name and a Java data type, one of which
 * can be the primary key and one the identity key.
 * </p>
 *
 * <p>
 * Additionally, there can be a special, unstructured content field for representing the primary content of the
 * resource, together with a flag indicating if that content can be updated in a general update operation.
 * </p>
 *
 */
public class StorageSchema implements Cloneable {

    /**
     * Represents a system field and the Java data type it is expected to hold.
     *
     */
    public static class Field {
        /**
         * Name and type are fixed at construction.
         */
        private String name;
        private Class<?> dataType;

        public Field(String name, Class<?> dataType) {
            this.name = name;
            this.dataType = dataType;
        }

        public String getName() {
            return this.name;
        }

        public Class<?> getDataType() {
            return this.dataType;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Field [name=");
            builder.append(name);
            builder.append(", dataType=");
            builder.append(dataType);
            builder.append("]");
            return builder.toString();
        }
    }

    // ****************************
    // Fields
    // ****************************
    private String storageName; // name of the persistent entity (e.g. table or file name)
    /**
     * Both stay null when the schema is built through the deprecated one-argument constructor.
     * setStorageName leaves them unchanged.
     */
    private String baseName;
    private String prefix;
    /**
     * Insertion-ordered, so getSystemFields returns fields in the order they were added.
     */
    private LinkedHashMap<String, Field> systemFields;
    /**
     * These hold the Field objects themselves, not names. Re-adding a field with the same name
     * does not update these references.
     */
    private Field primaryKey;
    private Field identityKey;
    private String contentField;
    /**
     * Stays true unless setContentField passes false.
     */
    private boolean canContentBeUpdated = true; // Can the content field be updated in a general update

    // ****************************
    // Constructors
    // ****************************

    /**
     * Creates an instance with the supplied storage name.
     *
     * @param storageName the storage name
     */
    @Deprecated
    public StorageSchema(String storageName) {
        this.storageName = storageName;
        this.systemFields = new LinkedHashMap<>();
    }

    /**
     * Creates an instance whose storage name is the prefix followed by the base name.
     *
     * @param prefix the prefix of the storage name
     * @param baseName the base name of the storage name
     */
    public StorageSchema(String prefix, String baseName) {
        this.baseName = baseName;
        this.prefix = prefix;
        // For example, prefix "LV_" and base name "Alerts" give "LV_Alerts". A null prefix is
        // formatted as the text "null"; StorageSchemaRegistry passes an empty string instead.
        this.storageName = String.format("%s%s", prefix, baseName);
        this.systemFields = new LinkedHashMap<>();
    }

    // ****************************
    // Public methods
    // ****************************

    /**
     * The name of the persistent entity (e.g. "Servers")
     *
     * @return the storage name (aka persistent entity name)
     */
    public String getStorageName() {
        return this.storageName;
    }

    public void setStorageName(String storageName) {
        this.storageName = storageName;
    }

    /**
     * Returns the basename missing a prefix that determines the root of the storage name
     *
     * @return the basename ignoring any prefix
     */
    public String getBaseName() {
        return this.baseName;
    }

    /**
     * Returns the prefix of this storage scheme so that it can be distinct from other
     * storage schemes using the same lookup mechanism externally.
     *
     * @return the prefix used in the generation of the storage name
     */
    public String getPrefix() {
        return this.prefix;
    }

    /**
     * Adds a system field to be managed by the Server.
     *
     * @param name The name of the field
     * @param dataType The type of data that will be stored
     * @return the newly created (added) field
     */
    public Field addSystemField(String name, Class<?> dataType) {
        Field field = new Field(name, dataType);
        // An existing field with the same name is replaced but keeps its original position in the
        // order.
        this.systemFields.put(name, field);
        return field;
    }

    /**
     * Get all the system fields defined for this schema.
     *
     * @return a collection with only the system fields
     */
    public Collection<Field> getSystemFields() {
        // A live view of the map's values, so fields added later show up in it.
        return this.systemFields.values();
    }

    /**
     * Gets a system field by name.
     *
     * @param name the name of the field
     * @return the field or null if there is not such system field
     */
    public Field getSystemField(String name) {
        return this.systemFields.get(name);
    }

    /**
     * Sets the primary key field of this schema. The field name supplied must match the exact name of a field
     * added as a system field through this interface.
     *
     * @param fieldName the name of the field
     */
    public void setPrimaryKey(String fieldName) {
        // The field must be added with addSystemField first. Otherwise this throws and the
        // previous key is kept.
        Field field = this.systemFields.get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException(String.format("%s does not exist in schema as system field", fieldName));
        }
        this.primaryKey = field;
    }

    /**
     * Gets the primary key field, if defined.
     *
     * @return primary key field or null
     */
    public Field getPrimaryKey() {
        return this.primaryKey;
    }

    /**
     * Sets the identity key field of this schema. The field name supplied must match the exact name of a field
     * added as a system field through this interface.
     *
     * @param fieldName the name of the field
     */
    public void setIdentityKey(String fieldName) {
        // Same rule as setPrimaryKey: the field must already be a system field.
        Field field = this.systemFields.get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException(String.format("%s does not exist in schema as system field", fieldName));
        }
        this.identityKey = field;
    }

    /**
     * Gets the identity field, if defined.
     *
     * @return identity key field or null
     */
    public Field getIdentityKey() {
        return this.identityKey;
    }

    /**
     * Registers the special, unstructured field for representing the primary content of the resource. The type of
     * data represented by this field is unspecified.
     *
     * @param fieldName the name of the content field, which must not be a system field
     * @param updatable true if the content can be updated in a general update operation
     */
    public void setContentField(String fieldName, boolean updatable) {
        // The name is checked only here. Adding a system field with this name afterwards is not
        // rejected.
        Field field = this.systemFields.get(fieldName);
        if (field != null) {
            throw new IllegalArgumentException(String.format("%s is already defined as system field", fieldName));
        }
        this.contentField = fieldName;
        this.canContentBeUpdated = updatable;
    }

    /**
     * Gets the name of the field that represents the unspecified content of this resource.
     *
     * @return the name of the content field or null if one is not defined
     */
    public String getContentField() {
        return this.contentField;
    }

    /**
     * Indicates if the content field can be updated in an general update operation or if it can only be updated on demand.
     *
     * @return true if updatable or false otherwise (e.g. update on demand)
     */
    public boolean isCanContentBeUpdated() {
        return this.canContentBeUpdated;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Built with the deprecated constructor, so prefix and base name are null in the copy.
        // Fields are copied as new Field objects in the same order.
        StorageSchema clone = new StorageSchema(this.storageName);
        for (Field field : this.getSystemFields()) {
            clone.addSystemField(field.getName(), field.getDataType());
        }

        // A primary key must be set before cloning, since its name is read directly.
        clone.setPrimaryKey(this.getPrimaryKey().getName());
        if (this.identityKey != null) {
            clone.setIdentityKey(this.identityKey.getName());
        }
        clone.setContentField(this.getContentField() == null ? null : this.getContentField(), this.canContentBeUpdated);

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
}
