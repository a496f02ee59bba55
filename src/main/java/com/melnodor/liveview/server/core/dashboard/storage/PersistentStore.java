package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <p>Persistent Store</p>
 * <p>Any implementation of the PersistentStore must implement all of its abstract methods, which persist the resources of one resource type.
 * Registered change listeners are notified after a resource has been created, saved or deleted.</p>
*/
public abstract class PersistentStore {

	protected ResourceType type;
	protected StorageSchema schema;
	protected ModelPropertyAccessor propertyAccessor;
	
	/**
	 * With copy-on-write, listeners can be added or removed while an event is firing. Each firing
	 * walks a snapshot of the set.
	 */
	private CopyOnWriteArraySet<PersistentStoreChangeListener> changeListeners;

	/**
	 * Schema and accessor are resolved here, so a resource type with no accessor fails
	 * construction with StorageException or IllegalStateException.
	 */
	public PersistentStore(ResourceType type) throws StorageException {
		this.type = type;
		this.schema = StorageSchemaProvider.getSchema(this.type);
		this.propertyAccessor = ModelPropertyAccessorFactory.getPropertyAccessor(type.getClazz());
		this.changeListeners = new CopyOnWriteArraySet<>();
	}

	/**
	 * Returns false if the listener is already registered, so a listener is notified at most once
	 * per event.
	 */
	final boolean addPersistentStoreChangeListener(PersistentStoreChangeListener listener) {
		return changeListeners.add(listener);
	}

	final boolean removePersistentStoreChangeListener(PersistentStoreChangeListener listener) {
		return changeListeners.remove(listener);
	}

	protected final void fireAdded(BaseModel data) {
		// A listener that throws stops the remaining listeners and reaches the caller, after the
		// change has already been stored.
		for (final Iterator<PersistentStoreChangeListener> iterator = changeListeners.iterator(); iterator.hasNext();) {
			final PersistentStoreChangeListener listener = iterator.next();
			listener.added(data);
		}
	}

	protected final void fireModified(BaseModel initialData, BaseModel modifiedData) {
		for (final Iterator<PersistentStoreChangeListener> iterator = changeListeners.iterator(); iterator.hasNext();) {
			final PersistentStoreChangeListener listener = iterator.next();
			listener.modified(initialData, modifiedData);
		}
	}

	protected final void fireDeleted(BaseModel data) {
		for (final Iterator<PersistentStoreChangeListener> iterator = changeListeners.iterator(); iterator.hasNext();) {
			final PersistentStoreChangeListener listener = iterator.next();
			listener.deleted(data);
		}
	}
	
	public abstract void start() throws StorageException;

	/**
	 * <p>
	 * Creates a Resource
	 * </p>
	 * @param data the Resource to be created
	 * @throws StorageException
	 * @return the resource as saved in the repository
	 */
	public final BaseModel create(BaseModel data) throws StorageException {
		// Listeners receive the model returned by doCreate, not the argument.
		final BaseModel createdData = doCreate(data);
		fireAdded(createdData);
		return createdData;		
	}
	
	protected abstract BaseModel doCreate(BaseModel data) throws StorageException;

	public abstract <T extends BaseModel> CloseableIterator<T> loadShells(SearchQuery query) throws StorageException;
	
	public abstract <T extends BaseModel> CloseableIterator<T> load(SearchQuery query) throws StorageException;
	
	/**
	 * Returns the Resource with the given ID
	 * @param id the ID of the Resources you try to retrieve
	 * @return a Resource identified by the parameters
	 * @throws StorageException
	 */
	public abstract BaseModel loadById(long id) throws StorageException;
	
	/**
	 * Returns the shell of the Resource with the given ID
	 * @param id the ID of the Resources you try to retrieve
	 * @return a Resource identified by the parameters
	 * @throws StorageException
	 */
	public abstract BaseModel loadShellById(long id) throws StorageException;

	/**
	 * <p>
	 * Updates a Resource
	 * </p>
	 * @param data the Resource to be updated
	 * @throws StorageException
	 * @throws ElementNotFoundException if the Resource does not exist
	 * @return the resource as saved in the repository
	 */
	public final BaseModel save(BaseModel data) throws StorageException, ElementNotFoundException {
		// The stored state is loaded first, both to reject a missing id and to give listeners the
		// state before the change.
		final BaseModel initialData = loadById(data.getId());
		if (initialData == null) {
			throw new ElementNotFoundException(String.format("%s[id=%d] does not exist", type, data.getId()));
		}
		final BaseModel savedModel = doSave(data);
		// Fired only after doSave returns. If it throws, no listener is told.
		fireModified(initialData, savedModel);
		return savedModel;
	}

	protected abstract BaseModel doSave(BaseModel data) throws StorageException, ElementNotFoundException;

	/**
	 * <p>
	 * Deletes a Resource
	 * </p>
	 * @param id the ID of the Resources you want to delete
	 * @throws StorageException
	 * @throws ElementNotFoundException if the Resource does not exist
	 */
	public final void delete(long id) throws StorageException, ElementNotFoundException {
		// Loaded before deletion so that listeners receive the removed model.
		final BaseModel deletedData = loadById(id);
		if (deletedData == null) {
			throw new ElementNotFoundException(String.format("%s[id=%d] does not exist", type, id));
		}
		doDelete(id);
		fireDeleted(deletedData);
	}
	
	protected abstract void doDelete(long id) throws StorageException, ElementNotFoundException;

	/**
	 * Whether the store has a storage of its own: the stores of this version have one once started.
	 */
	public boolean exists() {
		return true;
	}

	/**
	 * Whether the elements were moved into a newer store: the stores of this version never are.
	 */
	public boolean hasBeenMigrated() {
		return false;
	}

	/**
	 * Deletes every element of the store.
	 */
	public void delete() throws StorageException, IOException {
		List<Long> ids = new ArrayList<>();
		try (CloseableIterator<BaseModel> elements = loadShells(null)) {
			while (elements.hasNext()) {
				ids.add(elements.next().getId());
			}
		}
		for (Long id : ids) {
			try {
				delete(id);
			} catch (ElementNotFoundException e) {
				// Already deleted
			}
		}
	}

	public abstract void stop();

}
