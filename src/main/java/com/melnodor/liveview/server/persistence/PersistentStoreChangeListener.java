/*
 * Callbacks that BasePersistentStore invokes on each registered listener after a store creates,
 * modifies, deletes or imports data.
 */
package com.melnodor.liveview.server.persistence;

import com.melnodor.liveview.server.persistence.model.BaseModel;

/**
 * Interface for listening to persistent store changes
 *
 */
public interface PersistentStoreChangeListener {

    void added(BaseModel data);

    /**
     * initalData is the model loaded before the change, and modifiedData is the result returned by
     * the store's save.
     */
    void modified(BaseModel initalData, BaseModel modifiedData);

    void deleted(BaseModel data);

    void reseted();
}
