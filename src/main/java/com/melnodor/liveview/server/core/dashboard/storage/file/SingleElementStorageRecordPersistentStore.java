/*
 * Keeps every element of one resource type in an in-memory map keyed by id, and writes each
 * element as its own record through a StorageRecordPersistor. setRecordPersistor must be called
 * before start, which loads all records from scan, seeds the id sequencer with the highest id
 * found and registers a listener so that outside record changes update the map. Create, save and
 * delete write through the persistor first and only then touch the map. Reads are answered from
 * the map and return clones or newly built shells rather than the cached objects. stop closes the
 * persistor and empties the map.
 */
package com.melnodor.liveview.server.core.dashboard.storage.file;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.model.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.ListBasedCloseableIterator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleElementStorageRecordPersistentStore extends PersistentStore {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SingleElementStorageRecordPersistentStore.class);
	
	/**
	 * Values put here by doCreate and doSave are clones, so later changes to the caller's objects
	 * do not reach the cache; the map is null until start runs.
	 */
	protected ConcurrentHashMap<Long, BaseModel> cache;
	/**
	 * Holds the highest id seen so far, and a generated id is its next value.
	 */
	protected AtomicLong sequencer;
	protected StorageRecordPersistor recordPersistor;

	public SingleElementStorageRecordPersistentStore(ResourceType type) throws StorageException {
		super( type );
	}
	
	public PersistentStore setRecordPersistor(StorageRecordPersistor recordPersistor) {
		if ( recordPersistor == null ) throw new IllegalArgumentException();
		this.recordPersistor = recordPersistor;
		return this;
	}
	
	@Override
	public void start() throws StorageException {
		// The persistor must already be set, because both the initial load and the change listener
		// depend on it.
		if ( recordPersistor == null ) throw new IllegalStateException();
		cache = new ConcurrentHashMap<>();
		// Long.MIN_VALUE means no records were read; for example, ids 3 and 7 leave max at 7 so
		// the next generated id is 8, while an empty store starts the sequencer at 0 so the first
		// id is 1.
		long max = Long.MIN_VALUE;
		// With the file persistor, a record that cannot be read comes out of next as a
		// RuntimeException and aborts start.
		Iterator<StorageRecord> storedRecordIterator = recordPersistor.scan();
		while( storedRecordIterator.hasNext() )  {
			StorageRecord record = storedRecordIterator.next();
			BaseModel element = (BaseModel) record.getData();
			final Long id = element.getId();
			if ( cache.containsKey( id ) ) {
				// A duplicate id at startup fails start, while the listener below only logs a
				// duplicate and keeps the existing entry.
				throw new StorageException(String.format("Duplicate id[%d] between existing %s and new %s", id, cache.get(id), element));
			}
			cache.put( id, element );
			max = Math.max(max, id);
		}
		sequencer = new AtomicLong( max == Long.MIN_VALUE ? 0 : max );
		// The listener is added after the initial load, so the records that were scanned are not
		// replayed through added.
		recordPersistor.addListener( new StorageRecordChangeListener() {
			@Override public void added(StorageRecord record) {
				BaseModel element = (BaseModel) record.getData();
				final Long id = element.getId();
				if ( cache.containsKey( id ) ) {
					LOGGER.warn(String.format("Duplicate id[%d] between existing %s and new %s, skipping %s", id, cache.get(id), element, element));
				}
				else {
					cache.put( id, element );
					// Raises the sequencer to an id that arrives from outside so that later
					// generated ids do not collide; a sequencer at 8 that sees id 20 moves to 20,
					// and the next create gets 21.
					sequencer.accumulateAndGet( id.longValue(), Math::max );
				}
			}
			@Override public void modified(StorageRecord record) {
				BaseModel element = (BaseModel)record.getData();
				final Long id = element.getId();
				// replace changes only ids that are already cached, so a modified event for an
				// unknown id is ignored.
				cache.replace( id, element );
			}
			@Override public void deleted(String name) {
				// The record name is parsed as the id, so a name that is not numeric throws
				// NumberFormatException.
				cache.remove( new Long(name) );
			}
		});
	}

	@Override
	protected BaseModel doCreate( BaseModel data ) throws StorageException {
		try {
			// A caller-supplied id is kept if it is unused (the sequencer is raised to it). A null
			// id gets the next sequence value.
			if ( data.getId() != null && cache.containsKey( data.getId() ) ) {
				throw new StorageException(String.format("%s[%d] is already in use", type.toString(), data.getId() ));
			}
			BaseModel saveData = ModelCloner.clone(data);
			if ( saveData.getId() == null ) {
				saveData.setId( sequencer.incrementAndGet() );
			} else {
				// Math::max keeps the sequencer from moving backwards when the supplied id is
				// lower than ids already issued.
				sequencer.accumulateAndGet( saveData.getId(), Math::max );
			}
			// The record is written before the cache is updated, so a failed save leaves the cache
			// unchanged, although a generated id has already been used up.
			recordPersistor.saveRecord( new StorageRecord(String.valueOf(saveData.getId()), saveData, System.currentTimeMillis()) );
			cache.put( saveData.getId(), saveData );
			// The assigned id is copied back onto the caller's object, which is what gets
			// returned.
			data.setId( saveData.getId() );
			return data;
		} catch (ModelCloningException e) {
			throw new StorageException( e );
		}
	}

	@Override
	public
	CloseableIterator<BaseModel> loadShells( SearchQuery searchQuery ) throws StorageException {
		SearchQueryExecutor queryExecutor = new SearchQueryExecutor( searchQuery, this.propertyAccessor );
		List<BaseModel> list = new LinkedList<>();
		for ( BaseModel metaData : cache.values() ) {
			try {
				if ( queryExecutor.isAcceptable(metaData) ) {
					list.add( createShell(metaData) );
				}
			} catch (Exception e) {
				LOGGER.warn( String.format("Failed to evaluate %s against %s", metaData.toString(), searchQuery.toString()), e );
			}
		}
		return new ListBasedCloseableIterator<BaseModel>( list );
	}
	
	@Override
	public
	CloseableIterator<BaseModel> load( SearchQuery searchQuery ) throws StorageException {
		SearchQueryExecutor queryExecutor = new SearchQueryExecutor( searchQuery, this.propertyAccessor );
		List<BaseModel> list = new LinkedList<>();
		for ( BaseModel metaData : cache.values() ) {
			try {
				if ( queryExecutor.isAcceptable(metaData) ) {
					// A clone failure is caught by the same handler and the element is skipped.
					list.add( ModelCloner.clone(metaData) );
				}
			} catch (Exception e) {
				LOGGER.warn(String.format("Failed to evaluate %s against %s", metaData.toString(), searchQuery.toString()), e);
			}
		}
		return new ListBasedCloseableIterator<BaseModel>( list );
	}
	
	@Override
	public BaseModel loadById( long id ) throws StorageException {
		try {
			BaseModel element = cache.get(id);
			if ( element == null ) return null;
			return ModelCloner.clone(element);
		} catch (ModelCloningException e) {
			throw new StorageException( e );
		}
	}
	@Override
	public BaseModel loadShellById( long id ) throws StorageException {
		// The shell is built from a clone, never from the cached instance.
		BaseModel metaData = loadById(id);
		if ( metaData == null ) return null;
		return createShell( metaData );
	}
	
	@Override
	protected BaseModel doSave(BaseModel data) throws StorageException, ElementNotFoundException {
		try {
			// Only an existing id can be saved, so new elements have to go through doCreate.
			if ( !cache.containsKey(data.getId()) ) {
				throw new ElementNotFoundException(String.format("%s[id=%d] does not exist", type, data.getId() ));
			}
			BaseModel saveCopy = ModelCloner.clone(data);
			recordPersistor.saveRecord( new StorageRecord(String.valueOf(saveCopy.getId()), saveCopy, System.currentTimeMillis()) );
			cache.put( saveCopy.getId(), saveCopy );
			return data;
		} catch (ModelCloningException e) {
			throw new StorageException( e );
		}
	}
	
	@Override
	protected void doDelete(long id) throws StorageException, ElementNotFoundException {
		if ( !cache.containsKey( id ) ) {
			throw new ElementNotFoundException(String.format("%s[id=%d] does not exist", type, id ));
		}
		// When deleteRecord returns false, the element stays cached and no exception is raised.
		if ( recordPersistor.deleteRecord(Long.toString(id)) ) {
			cache.remove( id );
			LOGGER.debug("Deleted {}[id={}]", type, id);
		}
	}
	
	@Override
	public void stop() {
		// Closing the persistor clears its listeners, so the listener from start is dropped, and
		// start has to run again before this store is used.
		recordPersistor.close();
		cache.clear();
		sequencer.set( 0 );
	}

	// Builds a new instance of the resource class carrying only the schema's system fields.
	protected <T extends BaseModel> T createShell(BaseModel data) throws StorageException {
		try {
			@SuppressWarnings("unchecked")
			T shell = (T) type.getClazz().newInstance();
			for ( StorageSchema.Field field : schema.getSystemFields() ) {
				final String propertyName = field.getPropertyName();
				// Each system field is copied by property name from the source element onto the
				// empty instance.
				this.propertyAccessor.set(shell, propertyName, this.propertyAccessor.get(data, propertyName));
			}
			shell.setType(type);
			return shell;
		} catch ( Exception e ) {
			throw new StorageException( String.format("could not create shell from %s", data.toString()), e );
		}
	}
	
}
