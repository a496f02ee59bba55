package com.melnodor.liveview.server.persistence;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.ImportedBaseModel;
import com.melnodor.liveview.server.persistence.search.SearchQuery;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <p>
 * A common base class for persistent store implementations that notifies registered listeners
 * about created, modified and deleted data.
 * </p>
 */
public abstract class BasePersistentStore implements PersistentStore {

    /**
     * A copy-on-write set. Each fire method iterates over a snapshot, so listeners may register or
     * unregister during a notification. Adding the same listener twice has no effect.
     */
    private CopyOnWriteArraySet<PersistentStoreChangeListener> changeListeners;
    protected ResourceType type;
    /**
     * False unless it is set through the two-argument constructor.
     */
    private boolean activateOnImportFlag = false;

    /**
     * Constructs a BasePersistentStore for a specific resource type
     *
     * @param type the type of resource thats stored
     */
    public BasePersistentStore(ResourceType type) {
        this.type = type;
        this.changeListeners = new CopyOnWriteArraySet<>();
    }

    /**
     * Constructs a BasePersistentStore for a specific resource type, indicating if imported data
     * should be activated
     *
     * @param type the type of resource thats stored
     * @param acitvateOnImport true if data imported into this store should be activated
     */
    public BasePersistentStore(ResourceType type, boolean acitvateOnImport) {
        this(type);
        this.activateOnImportFlag = acitvateOnImport;
    }

    /**
     * Returns the type of data being persisted
     *
     * @return the type of data being persisted
     */
    public ResourceType getType() {
        return type;
    }

    /**
     * Registers a listener that is notified about changes in this store
     *
     * @param listener the listener to add
     * @return True if listener was added or False if listener already registered
     */
    @Override
    public final boolean addPersistentStoreChangeListener(PersistentStoreChangeListener listener) {
        return changeListeners.add(listener);
    }

    /**
     * Unregisters a listener from this store
     *
     * @param listener the listener to remove
     * @return True if listener removed or False if listener was not already registered
     */
    @Override
    public final boolean removePersistentStoreChangeListener(PersistentStoreChangeListener listener) {
        return changeListeners.remove(listener);
    }

    /**
     * Listeners are notified in registration order. An exception from a listener propagates to the
     * caller, and the remaining listeners are not notified.
     */
    protected final void fireAdded(BaseModel data) {
        Iterator<PersistentStoreChangeListener> iterator = changeListeners.iterator();
        while (iterator.hasNext()) {
            PersistentStoreChangeListener listener = iterator.next();
            listener.added(data);
        }
    }

    protected final void fireModified(BaseModel initialData, BaseModel modifiedData) {
        Iterator<PersistentStoreChangeListener> iterator = changeListeners.iterator();
        while (iterator.hasNext()) {
            PersistentStoreChangeListener listener = iterator.next();
            listener.modified(initialData, modifiedData);
        }
    }

    protected final void fireDeleted(BaseModel data) {
        Iterator<PersistentStoreChangeListener> iterator = changeListeners.iterator();
        while (iterator.hasNext()) {
            PersistentStoreChangeListener listener = iterator.next();
            listener.deleted(data);
        }
    }

    protected final void fireReseted() {
        Iterator<PersistentStoreChangeListener> iterator = changeListeners.iterator();
        while (iterator.hasNext()) {
            PersistentStoreChangeListener listener = iterator.next();
            listener.reseted();
        }
    }

    /**
     * Internal utility method that fires events to all listeners for the specified imported resources,
     * an added event for added resources and a modified event for updated resources.
     *
     * @param importedResources the resources affected by an import
     */
    protected void handleFire(Set<ImportedBaseModel> importedResources) {
        // Only ADD and UPDATE entries fire events; entries in any other state are skipped. Events
        // follow the iteration order of the given set.
        importedResources.stream().forEach(en -> {
            if (en.getState() == ImportedBaseModel.STATE.ADD) {
                fireAdded(en.getNewBaseModel());
            } else if (en.getState() == ImportedBaseModel.STATE.UPDATE) {
                fireModified(en.getOldBaseModel(), en.getNewBaseModel());
            }
        });
    }

    /**
     * Internal utility that indicates if data being imported into the persistent store should be activated
     * upon insert or update.
     *
     * @return true if data being imported into the persistent store should be automatically activated or
     * false otherwise.
     */
    protected boolean isActivateOnImport() {
        return this.activateOnImportFlag;
    }

    /**
     *
     * @{inheritDoc}
     */
    @Override
    public final BaseModel create(BaseModel data) throws LiveViewException {
        // The event fires only after doCreate returns. It carries the model that doCreate
        // returned, not the argument.
        BaseModel createdData = doCreate(data);
        fireAdded(createdData);
        return createdData;
    }

    /**
     *
     * @{inheritDoc}
     */
    @Override
    public void delete(String guid) throws LiveViewException {
        // The model is loaded before deleting so the event can carry it. An unknown guid throws
        // before doDelete runs.
        BaseModel deletedData = loadById(guid);
        if (deletedData == null) {
            throw LiveViewExceptionType.ELEMENT_NOT_FOUND_EXCEPTION.error(String.format("%s[id=%s] does not exist", this.type, guid));
        } else {
            doDelete(guid);
            fireDeleted(deletedData);
        }
    }

    /**
     *
     * @{inheritDoc}
     */
    @Override
    public final BaseModel save(BaseModel data) throws LiveViewException {
        BaseModel initialData = null;
        // A null or empty guid skips the lookup and is reported as not found.
        if (data.getGuid() != null && !data.getGuid().isEmpty()) {
            initialData = loadById(data.getGuid());
        }
        if (initialData == null) {
            throw LiveViewExceptionType.ELEMENT_NOT_FOUND_EXCEPTION.error(String.format("%s[id=%s] does not exist", this.type, data.getGuid()));
        } else {
            // The created date always comes from the stored copy, so a caller cannot change it
            // through save.
            data.setCreatedDate(initialData.getCreatedDate());
            BaseModel savedModel = doSave(data);
            fireModified(initialData, savedModel);
            return savedModel;
        }
    }

    @Override
    public List<BaseModel> exportData() throws LiveViewException {
        return search(new SearchQuery());
    }

    @Override
    @Deprecated
    public void delete(long id) throws LiveViewException {
        // The numeric-id variants always throw here. A store that still supports them must
        // override both.
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public BaseModel loadById(long id) throws LiveViewException {
        throw new UnsupportedOperationException();
    }

    protected abstract BaseModel doCreate(BaseModel data) throws LiveViewException;

    protected abstract BaseModel doSave(BaseModel data) throws LiveViewException;

    protected abstract void doDelete(String guid) throws LiveViewException;

    /**
     * Still abstract, so every subclass must implement it, even though delete(long) above never
     * calls it.
     */
    @Deprecated
    protected abstract void doDelete(long id) throws LiveViewException;

    @Override
    public abstract BaseModel loadById(String guid) throws LiveViewException;

    @Override
    public abstract List<BaseModel> search(SearchQuery query) throws LiveViewException;
}
