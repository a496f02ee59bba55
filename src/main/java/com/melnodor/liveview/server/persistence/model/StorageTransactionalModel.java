package com.melnodor.liveview.server.persistence.model;

import com.kabira.platform.annotation.ByValue;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;
import com.melnodor.liveview.server.persistence.ldm.util.Util_LDM;

/**
 * Managed storage representation of a model, keyed by its guid
 * 
 */
@Managed
@Key(name = "ById", fields = { "id" }, unique = true, ordered = false, mutable = false)
public class StorageTransactionalModel {

    /**
     * The generic key used by the storage engine
     */
    final public String id;

    /**
     * The model representation
     */
    @ByValue
    public BaseModel baseModel;

    /**
     * Uses the model's guid as key, or generates one if the model has none
     */
    public StorageTransactionalModel(BaseModel baseModel) {
        // The guid becomes the unique, immutable ById key. When it is missing, a random one is
        // generated and written back so the model and its key match.
        this.id = baseModel.getGuid() != null ? baseModel.getGuid()
                : Util_LDM.getGUID();
        baseModel.setGuid(this.id);
        this.baseModel = baseModel;
    }


    // Builds a record with only the key set; baseModel stays null.
    public StorageTransactionalModel(String id) {
        this.id = id;
    }

}
