/*
 * Adapts a store for the persistence model family to the dashboard PersistentStore API. Each data
 * call converts the dashboard model with the translator, delegates to the wrapped store, parses
 * the result back, and wraps LiveViewException in StorageException. The wrapped store also acts as
 * augments (stale-checked save, batch processing, in-transaction loads and searches) and as
 * translator when it implements those interfaces. When a notification service is given, changes in
 * the wrapped store are published as notifications keyed by the resource type's name. Incoming
 * notifications for that key are reloaded, parsed and re-fired as dashboard added, modified,
 * deleted or reset events.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.Batch;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.persistence.BasePersistentStore;
import com.melnodor.liveview.server.persistence.PersistentStoreChangeListener;
import com.melnodor.liveview.server.persistence.notifications.Notification;
import com.melnodor.liveview.server.persistence.notifications.NotificationListener;
import com.melnodor.liveview.server.persistence.notifications.PersistentStoreNotificationService;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LVWebPStoreToLDMPStoreBridge extends PersistentStore {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(LVWebPStoreToLDMPStoreBridge.class);
	
	/**
	 * Every operation delegates to this store; the other two fields are this same object cast to
	 * extra interfaces.
	 */
	private BasePersistentStore ldmBasedPersistentStoreImpl;
	/**
	 * Set only when the wrapped store implements LDMPersistentStoreAugments, otherwise null.
	 * Saves, batches, notification reloads and in-transaction resets all call through it, so they
	 * depend on that interface.
	 */
	private LDMPersistentStoreAugments augmentedPStore;
	/**
	 * Set only when the wrapped store implements LDMModelToLVWebModelTranslator, otherwise null.
	 * Every convert and parse in this class goes through it.
	 */
	private LDMModelToLVWebModelTranslator translator;
	
	public LVWebPStoreToLDMPStoreBridge(final LDM_LVWebResourceType ldmRTypeForLVWebRType, final BasePersistentStore ldmBasedPersistentStoreImpl,
			final PersistentStoreNotificationService notificationService) throws StorageException {
		// The dashboard resource type and schema both come from the mapping enum, so one mapping
		// value fixes the type handled by this bridge.
		super(ldmRTypeForLVWebRType.getLVWebResourceTypeEnum(), ldmRTypeForLVWebRType.getLVWebStorageSchema());
		this.ldmBasedPersistentStoreImpl = ldmBasedPersistentStoreImpl;
		if (this.ldmBasedPersistentStoreImpl instanceof LDMPersistentStoreAugments) {
			this.augmentedPStore = (LDMPersistentStoreAugments) this.ldmBasedPersistentStoreImpl;
		}
		if (this.ldmBasedPersistentStoreImpl instanceof LDMModelToLVWebModelTranslator) {
			this.translator = (LDMModelToLVWebModelTranslator) this.ldmBasedPersistentStoreImpl;
		}
		if (notificationService != null) {
			// The resource type enum's toString is the channel key, and the publishing listener
			// below uses the same key. For create, update and id-bearing import, the element is
			// reloaded by id in a transaction and parsed before the event is fired.
			notificationService.addNotificationListener(ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().toString(), new NotificationListener() {
				@Override
				public void onNotification(final Notification notification) {
					try {
						switch (notification.getType()) {
						case CREATE: {
							fireAdded(translator.parse(augmentedPStore.loadByIdInTransaction(notification.getResourceId())));
							break;
						}
						case UPDATE: {
							fireModified(translator.parse(augmentedPStore.loadByIdInTransaction(notification.getResourceId())));
							break;
						}
						case DELETE: {
							@SuppressWarnings("unchecked")
							final BaseModel deleted = ((Class<BaseModel>)ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().getClazz()).newInstance();
							deleted.setId(notification.getResourceId());
							fireDeleted(deleted);
							break;
						}
						case IMPORT: {
							// An import with an id adds one element. An import without an id, as
							// sent by reseted below, reloads every element in a transaction and
							// fires a reset.
							if (notification.getResourceId() != null) {
								fireAdded(translator.parse(augmentedPStore.loadByIdInTransaction(notification.getResourceId())));
							} else {
								fireResetted(true);
							}
							break;
						}
						}
					} catch (InstantiationException | IllegalAccessException | LiveViewException e) {
						// A failure is logged as a warning and swallowed, so that notification
						// fires no dashboard event and no exception leaves the listener.
						final String msg = String.format("could not process %s notification for %s[id=%s] from %s", 
								notification.getType(), notification.getResourceType(), notification.getResourceId(), notification.getOriginator());
						LOGGER.warn(msg, e);
					}
				}
			});
			// Publishes this store's own changes, using the element's guid as resource id. It
			// fires no local added, modified or deleted event itself.
			this.ldmBasedPersistentStoreImpl.addPersistentStoreChangeListener(new PersistentStoreChangeListener() {

				@Override
				public void added(com.melnodor.liveview.server.persistence.model.BaseModel data) {
					notificationService.notify(Notification.TYPE.CREATE, ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().toString(), data.getGuid());
				}

				@Override
				public void modified(com.melnodor.liveview.server.persistence.model.BaseModel initialData,
						com.melnodor.liveview.server.persistence.model.BaseModel modifiedData) {
					notificationService.notify(Notification.TYPE.UPDATE, ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().toString(), modifiedData.getGuid());
				}

				@Override
				public void deleted(com.melnodor.liveview.server.persistence.model.BaseModel data) {
					notificationService.notify(Notification.TYPE.DELETE, ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().toString(), data.getGuid());
				}

				@Override
				public void reseted() {
					// The null id makes receivers treat the import as a full reset. The local
					// reset that follows uses a plain, non-transactional search.
					notificationService.notify(Notification.TYPE.IMPORT, ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().toString(), null);
					try {
						fireResetted(false);
					} catch (LiveViewException e) {
						final String msg = String.format("could not process internal reset event");
						LOGGER.warn(msg, e);						
					}
				}
				
			});
		}
	}

	BasePersistentStore getLDMBasedPersistentStoreImpl() {
		return ldmBasedPersistentStoreImpl;
	}
	
	public LDMModelToLVWebModelTranslator getTranslator() {
		return translator;
	}
	
	public LDMPersistentStoreAugments getAugmentedPStore() {
		return augmentedPStore;
	}

	@Override
	public void start() throws StorageException {
		try {
			ldmBasedPersistentStoreImpl.start();
		} catch (LiveViewException e) {
			throw new StorageException(e);
		}
	}
	
	/**
	 * Always reports an existing, never-migrated store, and migration marking is refused.
	 */
	@Override
	public boolean exists() throws StorageException {
		return true;
	}

	@Override
	public boolean hasBeenMigrated() throws StorageException {
		return false;
	}

	@Override
	public void markAsMigrated() throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected BaseModel doCreate(BaseModel data) throws StorageException {
		try {
			// Round trip: dashboard model to persistence model, create, then the stored result is
			// parsed back, so the returned object reflects what the wrapped store saved.
			com.melnodor.liveview.server.persistence.model.BaseModel ldmBaseModel = ldmBasedPersistentStoreImpl.create(convert(data));
			return parse(ldmBaseModel);			
		} catch (LiveViewException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void importModel(BaseModel data) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public BaseModel loadById(String id) throws StorageException {
		try {
			com.melnodor.liveview.server.persistence.model.BaseModel ldmBaseModel = ldmBasedPersistentStoreImpl.loadById(id);
			// A missing id yields null rather than ElementNotFoundException, and doDelete relies
			// on that.
			if (ldmBaseModel == null) return null;
			return parse(ldmBaseModel);
		} catch (LiveViewException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public BaseModel loadShellById(String id) throws StorageException {
		// There is no lighter shell form here, so a shell is the full parsed model. loadShells
		// does the same below.
		return loadById(id);
	}

	@Override
	public <T extends BaseModel> CloseableIterator<T> load(SearchQuery searchFilter) throws StorageException {
		try {
			// The search runs eagerly when load is called and the whole result list is held in
			// memory. Each element is parsed only when next() asks for it.
			final com.melnodor.liveview.server.persistence.search.SearchQuery query = translateQuery(searchFilter);
			final List<com.melnodor.liveview.server.persistence.model.BaseModel> results = ldmBasedPersistentStoreImpl.search(query);
			return new CloseableIterator<T>() {
				private Iterator<com.melnodor.liveview.server.persistence.model.BaseModel> iterator;
				@Override
				public boolean hasNext() throws IOException {
					// The list iterator is created lazily on the first hasNext. Calling next
					// before any hasNext throws IllegalStateException.
					if (iterator == null) iterator = results.iterator();
					return iterator.hasNext();
				}

				@Override
				public T next() throws IOException {
					try {
						if (iterator == null) {
							throw new IllegalStateException("Iterator cannot be null");
						}
						// A translation failure surfaces as IOException, wrapping the
						// StorageException, because next may only throw IOException.
						return (T) parse(iterator.next());
					} catch (StorageException e) {
						throw new IOException(e);
					}
				}

				// Nothing to release, since the results are an in-memory list.
				@Override
				public void close() throws IOException {
				}
				
			};
		} catch (LiveViewException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public <T extends BaseModel> CloseableIterator<T> loadShells(SearchQuery searchFilter) throws StorageException {
		return load(searchFilter);
	}

	private com.melnodor.liveview.server.persistence.search.SearchQuery translateQuery(final SearchQuery searchFilter) {
		// A null filter becomes a null query and is passed to search unchanged.
		if (searchFilter == null) return null;
		com.melnodor.liveview.server.persistence.search.SearchQuery sQuery = new com.melnodor.liveview.server.persistence.search.SearchQuery();
		for (SearchCondition condition : searchFilter.getConditions()) {
			com.melnodor.liveview.server.persistence.search.SearchCondition.OPERATOR operator =
					com.melnodor.liveview.server.persistence.search.SearchCondition.OPERATOR.valueOf(condition.getOperator().toString());
			sQuery.addCondition(condition.getName(), operator, condition.getValue());
		}
		return sQuery;
	}

	@Override
	protected BaseModel doSave(BaseModel data, boolean updateModifiedDate)
			throws StorageException, ElementNotFoundException, StaleElementException {
		try {
			// Saves through the augments interface's stale check rather than the plain store.
			com.melnodor.liveview.server.persistence.model.BaseModel ldmBaseModel = augmentedPStore.saveWithStaleCheck(convert(data));
			return parse(ldmBaseModel);			
		} catch (LiveViewException e) {
			throw new StorageException(e);
		}
	}

	@Override
	protected void doDelete(String id) throws StorageException, ElementNotFoundException {
		// Loads and parses the element first, only so that a missing id becomes
		// ElementNotFoundException before delete is called.
		if (loadById(id) == null) {
			throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", type, id));
		}
		try {
			ldmBasedPersistentStoreImpl.delete(id);
		} catch (LiveViewException e) {
			throw new StorageException(e);
		}
	}

	@Override
	protected void doDelete() throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected Batch doProcess(Batch batch) throws StorageException, ElementNotFoundException, StaleElementException {
		try {
			// The batch is handed to the augments store as it is, without model conversion.
			return augmentedPStore.process(batch);
		} catch (LiveViewException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void stop() {
		try {
			ldmBasedPersistentStoreImpl.stop();
		} catch (LiveViewException e) {
			// stop declares no checked exceptions, so failures escape as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}
	
	private com.melnodor.liveview.server.persistence.model.BaseModel convert(BaseModel lvWebBaseModel) throws StorageException {
		return translator.convert(lvWebBaseModel);
	}
	
	private BaseModel parse(com.melnodor.liveview.server.persistence.model.BaseModel ldmBaseModel) throws StorageException {
		return translator.parse(ldmBaseModel);
	}
	
    private void fireResetted(boolean inTransaction) throws LiveViewException {
        // inTransaction is true for resets received as notifications and false for the local
        // reseted callback, so each path picks the matching search. A null query is passed, as in
        // load with a null filter.
        final List<com.melnodor.liveview.server.persistence.model.BaseModel> elements = inTransaction
                ? augmentedPStore.searchInTransaction(null) : ldmBasedPersistentStoreImpl.search(null);
                final Iterator<com.melnodor.liveview.server.persistence.model.BaseModel> elementsIterator = elements.iterator();
                fireReseted(new Iterator<BaseModel>() {
                    @Override
                    public boolean hasNext() {
                        return elementsIterator.hasNext();
                    }
                    @Override
                    public BaseModel next() {
                        // Elements are parsed lazily while reset listeners consume the iterator,
                        // not up front.
                        return translator.parse(elementsIterator.next());
                    }
                });
    }
}
