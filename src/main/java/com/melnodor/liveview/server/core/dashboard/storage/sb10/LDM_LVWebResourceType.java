/*
 * Wraps each non-legacy persistable dashboard resource type as a persistence-layer resource type,
 * with all instances built once in a static table. Each instance carries the dashboard schema, a
 * persistence schema derived from it with a table-name prefix, and the storage model class found
 * by a naming convention. Lookups go through getLDMResourceTypeFor and values, and equality rests
 * solely on the wrapped dashboard type.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchemaProvider;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm.model.LVWebBaseModelSTM;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.jdbc.LVWebStorageRecordDTO;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.model.BaseModel;

import java.util.HashMap;
import java.util.Map;

public class LDM_LVWebResourceType implements ResourceType {

    /**
     * Filled once by the static block and only read afterwards; types that are legacy or lack the
     * PERSISTABLE feature have no entry.
     */
    private static Map<com.melnodor.liveview.server.core.dashboard.model.ResourceType,
        LDM_LVWebResourceType> mapper = new HashMap<>();
    static {
        com.melnodor.liveview.server.core.dashboard.model.ResourceType[] persistableRTypes = 
            com.melnodor.liveview.server.core.dashboard.model.ResourceType.valuesSupporting(
            com.melnodor.liveview.server.core.dashboard.model.ResourceType.FEATURE.PERSISTABLE);

        for (com.melnodor.liveview.server.core.dashboard.model.ResourceType persistableRType : persistableRTypes) {
            if (!persistableRType.isLegacy()) {
                // Every instance gets the same prefix,
                // LiveViewProperties.SecondaryStorage.JDBC_TABLE_PREFIX. A constructor failure
                // here happens during class initialization, so it surfaces as an
                // ExceptionInInitializerError on the first use of the class.
                mapper.put(persistableRType, new LDM_LVWebResourceType(
                    persistableRType, LiveViewProperties.SecondaryStorage.JDBC_TABLE_PREFIX));
            }
        }
    }

    public static final LDM_LVWebResourceType getLDMResourceTypeFor (com.melnodor.liveview.server.core.dashboard.model.ResourceType lvwebResourceType) {
        // Returns null for any type without an entry, such as a legacy one.
        return mapper.get(lvwebResourceType);
    }

    public static final LDM_LVWebResourceType[] values() {
        // The order follows the HashMap and is not defined; callers that need an order must sort,
        // as the factory does with its TreeSet.
        return mapper.values().toArray(new LDM_LVWebResourceType[mapper.size()]);
    }

    private com.melnodor.liveview.server.core.dashboard.model.ResourceType lvwebResourceTypeEnum;
    private StorageSchema lvWebStorageSchema;
    private com.melnodor.liveview.server.persistence.StorageSchema translatedLDMStorageSchema;
    private String storageNamePrefix;
    private Class<? extends LVWebBaseModelSTM> dtmStorageClazz;

    private LDM_LVWebResourceType(com.melnodor.liveview.server.core.dashboard.model.ResourceType  lvwebResourceTypeEnum,
                                  String storageNamePrefix) {
        try {
            this.lvwebResourceTypeEnum = lvwebResourceTypeEnum;
            this.storageNamePrefix = storageNamePrefix;
            // A null prefix becomes an empty string, so translateSchema never writes "null" into
            // the storage name.
            this.storageNamePrefix = (this.storageNamePrefix == null)? "" : storageNamePrefix;

            this.lvWebStorageSchema = StorageSchemaProvider
                .getSchema(lvwebResourceTypeEnum);
            this.translatedLDMStorageSchema = translateSchema(lvWebStorageSchema);

            // The storage class name is derived from the model class: a model whose simple name is
            // X maps to the class LVWebXSTM in the dtm.model package. That class must extend
            // LVWebBaseModelSTM, or asSubclass throws a ClassCastException, which the catch below
            // does not handle.
            String dtmStorageClazzName = String.format("com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm." +
                "model.LVWeb%sSTM", lvwebResourceTypeEnum.getClazz().getSimpleName());
            dtmStorageClazz = Class.forName(dtmStorageClazzName).asSubclass(LVWebBaseModelSTM.class);
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException(String.format("could not load DTM storage class for %s",
                lvwebResourceTypeEnum.toString()), e);
        }
    }

    private com.melnodor.liveview.server.persistence.StorageSchema translateSchema (StorageSchema lvwebStorageSchema) {
        // The storage name is the prefix followed by the schema's own name; for example, prefix
        // "P_" and name "T" give "P_T".
        String storageName = String.format("%s%s", this.storageNamePrefix, lvwebStorageSchema.getStorageName());

        com.melnodor.liveview.server.persistence.StorageSchema ldmStorageSchema =
            new com.melnodor.liveview.server.persistence.StorageSchema(storageName);
        // System fields are copied with name and data type, while the primary and identity keys
        // are copied by name only, each one only when the source schema defines it.
        for (StorageSchema.Field field : lvwebStorageSchema.getSystemFields()) {
            ldmStorageSchema.addSystemField(field.getName(),  field.getDataType());
        }
        if (lvwebStorageSchema.getPrimaryKey() != null) {
            ldmStorageSchema.setPrimaryKey(lvwebStorageSchema.getPrimaryKey().getName());
        }
        if (lvwebStorageSchema.getIdentityKey() != null) {
            ldmStorageSchema.setIdentityKey(lvwebStorageSchema.getIdentityKey().getName());
        }
        if (lvwebStorageSchema.getContentField() != null) {
            ldmStorageSchema.setContentField(lvwebStorageSchema.getContentField(), true);
        }
        return ldmStorageSchema;
    }

    public com.melnodor.liveview.server.core.dashboard.model.ResourceType getLVWebResourceTypeEnum() {
        return lvwebResourceTypeEnum;
    }

    public StorageSchema getLVWebStorageSchema() {
        return lvWebStorageSchema;
    }

    public com.melnodor.liveview.server.persistence.StorageSchema getTranslatedLDMStorageSchema() {
        return translatedLDMStorageSchema;
    }

    public Class<? extends LVWebBaseModelSTM> getDTMStorageClazz() {
        return dtmStorageClazz;
    }

    /**
     * Always the same record class, whatever type is wrapped.
     */
    public Class<? extends BaseModel> getClazz() {
        return LVWebStorageRecordDTO.class;
    }

    @Override
    public String getExportableName() {
        return lvwebResourceTypeEnum.getExportName();
    }

    @Override
    public String toString() {
        // For example, the VERSION type prints as "version".
        return lvwebResourceTypeEnum.toString().toLowerCase();
    }

    @Override
    public int hashCode() {
        // Derived from the wrapped type alone, matching equals, so two instances for the same type
        // act as the same key in maps and sets.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((lvwebResourceTypeEnum == null) ? 0 : lvwebResourceTypeEnum.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LDM_LVWebResourceType other = (LDM_LVWebResourceType) obj;
        if (lvwebResourceTypeEnum != other.lvwebResourceTypeEnum) {
            return false;
        }
        return true;
    }
}
