/*
 * Exposes an H2-backed SB7 persistent store factory through the LVWeb base factory API. Start
 * takes a connection from the H2 provider and hands it to the wrapped factory, and stop detaches
 * and closes it, so import and export need a started factory. Import turns each resource's JSON
 * array into LVWeb models and writes them in one transaction per resource, applying the SKIP,
 * ABORT or override policy to GUIDs that already exist. Export loads every model of each requested
 * resource and returns it as JSON. Export and the per-resource import are synchronized on this
 * factory.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.h2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.H2DBProvider;
import com.melnodor.liveview.server.core.dashboard.storage.LVWebSB7PersistentStoreFactoryImpl;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.h2.H2PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.IdUtils;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDM_LVWebResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LVWebBasePersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.ResourceType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge exposing an {@link LVWebSB7PersistentStoreFactoryImpl} as an {@link LVWebBasePersistentStoreFactory}.
 */
public class LDMH2PStoreFactoryToLVWebH2PStoreFactoryBridge extends LVWebBasePersistentStoreFactory {

	final static Logger LOGGER = LoggerFactory.getLogger(LDMH2PStoreFactoryToLVWebH2PStoreFactoryBridge.class);

	private LVWebSB7PersistentStoreFactoryImpl sb7Impl;
	/**
	 * This single connection is shared with the wrapped factory and is null until doStart runs;
	 * the private import toggles its auto-commit mode.
	 */
	private Connection connection;

	public LDMH2PStoreFactoryToLVWebH2PStoreFactoryBridge(LVWebSB7PersistentStoreFactoryImpl sb7Impl) {
		this.sb7Impl = sb7Impl;		
	}

	@Override
	protected void doStart() throws Exception {
		connection = H2DBProvider.getInstance().getConnection();
		// The wrapped factory's stores use this same connection, so the commit and rollback in the
		// private import cover their writes.
		sb7Impl.setConnection(connection);
	}

	@Override
	public Map<ResourceType, DataStatus> importMetaData(Map<ResourceType, JsonNode> mappedDataToImport, ServerUtilityDataProvider.DATA_POLICY dataPolicy) throws LiveViewException {
		Map<ResourceType, DataStatus> results = new HashMap<ResourceType, DataStatus>();

		for (Map.Entry<ResourceType, JsonNode> entry : mappedDataToImport.entrySet()) {
			
			DataStatus dataStatus = null;

			LDM_LVWebResourceType type = (LDM_LVWebResourceType) entry.getKey();

			try {
				// Jackson converts the JSON array into a List of the resource's concrete LVWeb
				// model class.
				CollectionType collectionType = objectMapper.getTypeFactory().constructCollectionType(List.class, type.getLVWebResourceTypeEnum().getClazz());
				List<BaseModel> lvWebBaseModels = objectMapper.convertValue(entry.getValue(), collectionType);
				dataStatus = importMetaData(type, dataPolicy, lvWebBaseModels);
				
				// Only a SUCCESS status passes the imported models to the H2 store's
				// fireResetedHACK; ABORT and ERROR results skip it.
				if (dataStatus.getStatus().compareTo(DataStatus.STATUS.SUCCESS) == 0) {
					((H2PersistentStore) sb7Impl.getPersistentStore(type.getLVWebResourceTypeEnum())).fireResetedHACK(lvWebBaseModels.iterator());
				}
			} catch (Exception e) {
				// Any failure, including a bad cast or a JSON conversion error, becomes an ERROR
				// status for this type only, and the loop goes on with the remaining types.
				dataStatus = new DataStatus(DataStatus.STATUS.ERROR, e.getMessage());
			}
			
			results.put(type, dataStatus);
		}

		return results;
	}

	public synchronized Map<ResourceType, JsonNode> exportMetaData(Set<ResourceType> resourceTypes) throws LiveViewException {
		Map<ResourceType, JsonNode> results = new HashMap<ResourceType, JsonNode>();

		try {
			Iterator<ResourceType> resourceIterator = resourceTypes.iterator();
			while (resourceIterator.hasNext()) {
				LDM_LVWebResourceType type = (LDM_LVWebResourceType) resourceIterator.next();

				// Retrieve all the data for resource type
				List<BaseModel> allMetaData = new LinkedList<BaseModel>();
				// load(null) is used to walk every stored model; try-with-resources closes the
				// iterator even if loading fails partway.
				try (CloseableIterator<BaseModel> allMetaDataIterator = sb7Impl.getPersistentStore(type.getLVWebResourceTypeEnum()).load(null)) {
					BaseModel metaData;
					while (allMetaDataIterator.hasNext()) {
						metaData = allMetaDataIterator.next();
						allMetaData.add(metaData);
					}
				}
				// Models are kept in load order and serialized as a JSON array keyed by the
				// requested type.
				results.put(type, objectMapper.convertValue(allMetaData, JsonNode.class));
			}

			return results;
		} catch (IOException | StorageException e) {
			// IOException and StorageException end the whole export, discarding results already
			// gathered for earlier types.
			throw LiveViewExceptionType.EXPORT_DATA_FAILURE.error(e, new Object[] { e.getMessage() });
		}
	}

	/**
	 * Imports one resource's models in one transaction. For example, with three models where the
	 * second GUID already exists: SKIP imports the first and third and commits; ABORT rolls back
	 * the first and returns ABORT; any other policy saves over the second and commits all three.
	 */
	private synchronized DataStatus importMetaData(LDM_LVWebResourceType type, ServerUtilityDataProvider.DATA_POLICY policy, List<? extends BaseModel> lvWebBaseModels) {

		LOGGER.info(String.format("Bulk import operation for '%s' started", type));

		DataStatus datatStatus = null;
		PersistentStore pStore = sb7Impl.getPersistentStore(type.getLVWebResourceTypeEnum());

		// autoCommit stays null if reading the mode fails, so the finally block only restores a
		// mode that was actually read.
		Boolean autoCommit = null;
		try {
			autoCommit = connection.getAutoCommit();
			// Turning auto-commit off makes every write for this type commit or roll back
			// together.
			connection.setAutoCommit(false);

			Iterator<? extends BaseModel> dataItr = lvWebBaseModels.iterator();
			while (dataItr.hasNext()) {
				BaseModel currentModel = dataItr.next();
				String guid = currentModel.getId();
				IdUtils.validateGUID(guid);
				String resourceIdentifier = ((LDM_LVWebResourceType) type).getExportableName();
				// A non-null shell means the GUID is already stored, and that selects the policy
				// branch.
				Object fetched = pStore.loadShellById(guid);

				if (fetched != null) {
					if (ServerUtilityDataProvider.DATA_POLICY.SKIP == policy) {
						LOGGER.debug(String.format("'%s' with GUID '%s' already exists,skipping as per the 'SKIP' policy", resourceIdentifier, guid));
						continue;
					} else if (ServerUtilityDataProvider.DATA_POLICY.ABORT == policy) {
						String message = String.format("'%s' with GUID '%s' already exists, so aborting complete import as per the 'ABORT' policy",
								resourceIdentifier, guid);
						LOGGER.warn(message);
						// The ABORT status is set before throwing so the catch block keeps it
						// instead of replacing it with a generic ERROR.
						datatStatus = DataStatus.INSTANCE(DataStatus.STATUS.ABORT, message);
						throw LiveViewExceptionType.IMPORT_DATA_FAILURE_ABORT_POLICY.error(message);
					}
					// Any other policy overrides the existing entity
					LOGGER.debug(String.format("Overriding existing entity for '%s' with GUID '%s' as per the 'OVERRIDE' policy", resourceIdentifier, guid));
					try {
						pStore.save(currentModel, false);
					} catch (StaleElementException e) {
						// On a stale save, the retry uses a clone that carries the stored entity's
						// latest modified date; a second stale failure goes to the outer catch and
						// rolls back the whole type.
						BaseModel clone = ModelCloner.clone(currentModel);
						clone.setModifiedDate(e.getLatest().getModifiedDate());
						pStore.save(clone, false);
					}
				} else {
					// Here: could not find the key
					LOGGER.debug(String.format("Importing the entity '%s' with GUID '%s' ", resourceIdentifier, guid));
					pStore.importModel(currentModel);
					LOGGER.debug(String.format("Imported the entity '%s' with GUID '%s' ", resourceIdentifier, guid));
				}
			}
			// The commit happens once after all models, so an exception on any model leaves none
			// of this type's writes in place.
			connection.commit();
			LOGGER.info(String.format("Bulk import operation for '%s' completed with success", type));
			datatStatus = DataStatus.SUCCESS_INSTANCE();
		} catch (SQLException | LiveViewException | StorageException | ModelCloningException | ElementNotFoundException | StaleElementException e) {
			String message = String.format("Importing data for '%s' failed. Cause: '%s' ", type, e.getMessage());
			LOGGER.info(message);
			// Keeps the ABORT status from the policy branch; every other failure gets an ERROR
			// status with the cause's message.
			if (datatStatus == null) {
				datatStatus = DataStatus.INSTANCE(DataStatus.STATUS.ERROR, message);
			}
			try {
				// Rollback failures are only logged, and the method still returns the failure
				// status.
				connection.rollback();
			} catch (SQLException e1) {
				LOGGER.warn(e1.getMessage());
			}
		} finally {
			if (autoCommit != null) {
				try {
					connection.setAutoCommit(autoCommit);
				} catch (SQLException e) {
					LOGGER.warn(e.getMessage());
				}
			}
		}
		return datatStatus;
	}

	@Override
	public void stop() throws LiveViewException {
		// The wrapped factory is detached before the connection closes, so it holds no reference
		// to a closed connection.
		sb7Impl.setConnection(null);
		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (SQLException e) {/* not interesting */}
		}
		// The parent stop runs last, after the connection is released, whether or not the close
		// succeeded.
		super.stop();
	}
}
