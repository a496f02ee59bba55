/*
 * Abstract parent of the LDM models that only passes the subclass's resource type, such as ALERT
 * or WORKSPACE, to the base model.
 */
package com.melnodor.liveview.server.persistence.model.ldm;

import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.model.BaseModel;

/**
 * <p>
 * Base class for the LDM models.
 * </p>
 * 
 */
public abstract class LDMModel extends BaseModel {

    static final long serialVersionUID = -1765954173366132282L;

    public LDMModel(ResourceType resource) {
        super(resource);
    }
}
