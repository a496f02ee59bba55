package com.melnodor.liveview.server.persistence;

import com.melnodor.liveview.server.persistence.model.BaseModel;

/**
 * The interface that defines a resource for persistence operations
 *
 */
public interface ResourceType {
    /**
     * The type of class thats persisted for this resource
     *
     * @return class that is stored for a persistence resource exchange target
     */
    Class<? extends BaseModel> getClazz();

    /**
     * The exportable name of this resource...
     *
     * @return A string that the target name to export to
     */
    String getExportableName();
}
