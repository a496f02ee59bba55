/*
 * Chooses the storage backend from the configured secondary-store type at start: JDBC, DTM (which
 * requires transactional memory), or by default the H2 factory from the older implementation. Each
 * choice pairs a dashboard-side factory with a bridge factory for the persistence model family.
 * Both are started and the bridge is registered with the server. Every other method delegates to
 * the chosen dashboard factory, and stop stops only that factory and drops it.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.LVWebSB7PersistentStoreFactoryImpl;
import com.melnodor.liveview.server.core.dashboard.storage.PSTORE_TYPE;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreChangeListener;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordPersistor;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm.LVWebDTMPersistentStoreFactoryImpl;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.h2.LDMH2PStoreFactoryToLVWebH2PStoreFactoryBridge;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.jdbc.LVWebJDBCPersistentStoreFactoryImpl;
import com.melnodor.liveview.server.persistence.BasePersistentStoreFactory;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.liveview.server.util.SpringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LVWebSB10PStoreFactoryImplAsPSFProvider implements PersistentStoreFactory {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(LVWebSB10PStoreFactoryImplAsPSFProvider.class);
	
	/**
	 * The dashboard-side factory that all delegating methods use. It is null before start and
	 * after stop.
	 */
	private PersistentStoreFactory lvWebImpl;
	/**
	 * Built around lvWebImpl and registered with the server during start.
	 */
	private BasePersistentStoreFactory ldmBridge;

	@Override
	public void start() throws StorageException {
		try {
			// The match ignores case, so "jdbc" also selects JDBC. The configured value is the
			// argument, so null or any unknown value falls through to the H2 default.
			if ("JDBC".equalsIgnoreCase(LiveViewProperties.SecondaryStorage.STORE_TYPE)) {
				lvWebImpl = new LVWebJDBCPersistentStoreFactoryImpl();
				// The cast requires the JDBC and DTM factories to extend
				// LVWebSB10AbstractPStorePersistentFactory.
				ldmBridge = new LDMPStoreFactoryToLVWebPStoreFactoryBridge((LVWebSB10AbstractPStorePersistentFactory)lvWebImpl);
			} else if ("DTM".equalsIgnoreCase(LiveViewProperties.SecondaryStorage.STORE_TYPE)) {
				if (!Dtm.isEnabled()) {
					// DTM fails fast when transactional memory is disabled, before any factory is
					// created.
					throw new StorageException(LiveViewExceptionType.TRANSACTIONAL_MEMORY_NOT_AVAILABLE.error());
				}
				lvWebImpl = new LVWebDTMPersistentStoreFactoryImpl();
				ldmBridge = new LDMPStoreFactoryToLVWebPStoreFactoryBridge((LVWebSB10AbstractPStorePersistentFactory)lvWebImpl);
			} else {
				/* Default: fall back to the sb7 H2 store */
				LVWebSB7PersistentStoreFactoryImpl sb7Impl = new LVWebSB7PersistentStoreFactoryImpl(PSTORE_TYPE.H2);
				lvWebImpl = sb7Impl;
				ldmBridge = new LDMH2PStoreFactoryToLVWebH2PStoreFactoryBridge(sb7Impl);				
			}
			// getStorageType reads lvWebImpl, so logging must follow its assignment.
			LOGGER.info("Using {} as the storage type...", getStorageType());
			// The dashboard factory starts before the bridge built on it, and the bridge is
			// registered only after both starts succeed.
			lvWebImpl.start();
			ldmBridge.start();
			SpringUtil.getLiveViewServer().registerPersistentStoreFactory(ldmBridge);
		} catch (LiveViewException e) {
			// Keeps the original message while converting to the storage exception type.
			throw new StorageException(e.getMessage(), e);
		}
	}

	@Override
	public PSTORE_TYPE getStorageType() {
		// Valid only after start, since lvWebImpl is null before it and after stop.
		return lvWebImpl.getStorageType();
	}

	@Override
	public PersistentStore getPersistentStore(final ResourceType type) throws StorageException {
		return lvWebImpl.getPersistentStore(type);
	}

	@Override
	public PersistentStore getPersistentStore(final ResourceType type, StorageRecordPersistor persistor) throws StorageException {
		return lvWebImpl.getPersistentStore(type, persistor);
	}

	@Override
	public boolean addPersistentStoreChangeListener(final ResourceType type, final PersistentStoreChangeListener listener)
			throws StorageException {
		return lvWebImpl.addPersistentStoreChangeListener(type, listener);
	}

	@Override
	public boolean removePersistentStoreChangeListener(final ResourceType type, final PersistentStoreChangeListener listener)
			throws StorageException {
		return lvWebImpl.removePersistentStoreChangeListener(type, listener);
	}

	@Override
	public void stop() {
		// Clearing the field makes later delegating calls fail until start runs again.
		lvWebImpl.stop();
		lvWebImpl = null;
	}

}
