/*
 * Base for factories that keep one bridge store per dashboard resource type. start runs once until
 * stop: it creates the map, lets the subclass fill it in doStart with the shared notification
 * service instance, then sets the started flag. Lookups before start throw IllegalStateException.
 * A legacy type with no registered store gets an empty placeholder store, and other unknown types
 * get null. stop stops every store, clears the map and clears the flag, so start can run again.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.Batch;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreChangeListener;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchemaProvider;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordPersistor;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.persistence.notifications.PersistentStoreNotificationService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class LVWebSB10AbstractPStorePersistentFactory implements PersistentStoreFactory {

	/**
	 * Filled by subclasses in doStart. A new map replaces it on each start.
	 */
	protected Map<ResourceType, LVWebPStoreToLDMPStoreBridge> stores;
	/**
	 * Volatile, so a start completed on one thread is visible to lookups on others.
	 */
	private volatile boolean started;

	@Override
	public final void start() throws StorageException {
		if (!started) {
			// The map must exist before doStart so the subclass can put stores in it. started is
			// set only after doStart returns, so a failing doStart leaves the factory unstarted
			// and a later start retries with a fresh map.
			stores = new HashMap<ResourceType, LVWebPStoreToLDMPStoreBridge>();
			doStart(PersistentStoreNotificationService.getInstance());
			started = true;
		}
	}

	protected abstract void doStart(PersistentStoreNotificationService notificationService) throws StorageException;

	@Override
	public PersistentStore getPersistentStore(final ResourceType type) throws StorageException {
		if (!started) throw new IllegalStateException(String.format("%s has not been started...", getClass().getSimpleName()));
		LVWebPStoreToLDMPStoreBridge pStore = stores.get(type);
		// Only legacy types fall back to a placeholder. A non-legacy type with no store returns
		// null.
		if (pStore == null && type.isLegacy()) {
			// A new placeholder is built on each call and is never cached in stores.
			return new EmulatingPersistentStore(type, null);
		}
		return pStore;
	}

	@Override
	public PersistentStore getPersistentStore(ResourceType type, StorageRecordPersistor persistor) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addPersistentStoreChangeListener(ResourceType type, PersistentStoreChangeListener listener)
			throws StorageException {
		// Listener calls resolve the store through getPersistentStore, so they also need start
		// first.
		return getPersistentStore(type).addPersistentStoreChangeListener(listener);
	}

	@Override
	public boolean removePersistentStoreChangeListener(ResourceType type, PersistentStoreChangeListener listener) throws StorageException {
		return getPersistentStore(type).removePersistentStoreChangeListener(listener);
	}

	@Override
	public void stop() {
		// Only stores in the map are stopped; placeholders are never held there.
		for (PersistentStore store : stores.values()) {
			store.stop();
		}
		stores.clear();
		started = false;
	}


	private class EmulatingPersistentStore extends PersistentStore {
		public EmulatingPersistentStore(ResourceType type, StorageSchema schema) throws StorageException {
			super(type, StorageSchemaProvider.getSchema(type));
		}

		@Override
		public void start() throws StorageException {
		}
		@Override
		public boolean exists() throws StorageException {
			return false;
		}
		@Override
		public boolean hasBeenMigrated() throws StorageException {
			return false;
		}
		@Override
		public void markAsMigrated() throws StorageException {
		}
		@Override
		protected BaseModel doCreate(BaseModel data) throws StorageException {
			throw new UnsupportedOperationException();
		}
		@Override
		public void importModel(BaseModel data) throws StorageException {
		}
		@Override
		public <T extends BaseModel> CloseableIterator<T> loadShells(
				SearchQuery searchFilter) throws StorageException {
			return load(searchFilter);
		}
		@Override
		public <T extends BaseModel> CloseableIterator<T> load(
				SearchQuery searchFilter) throws StorageException {
			// An always-empty result: hasNext is always false.
			return new CloseableIterator<T>() {
				public void close() throws IOException {}
				public boolean hasNext() throws IOException {
					return false;
				}
				public T next() throws IOException {
					return null;
				}
			};

		}
		@Override
		public BaseModel loadById(String id) throws StorageException {
			return null;
		}
		@Override
		public BaseModel loadShellById(String id) throws StorageException {
			return null;
		}
		@Override
		protected BaseModel doSave(BaseModel data, boolean updateModifiedDate)
				throws StorageException, ElementNotFoundException,
				StaleElementException {
			throw new UnsupportedOperationException();
		}
		@Override
		protected void doDelete(String id) throws StorageException,
				ElementNotFoundException {
		}
		@Override
		protected void doDelete() throws StorageException {
		}
		@Override
		protected Batch doProcess(Batch batch) throws StorageException,
				ElementNotFoundException, StaleElementException {
			throw new UnsupportedOperationException();
		}
		@Override
		public void stop() {
		}
	}
}
