package com.melnodor.liveview.server.persistence.store.dtm;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Transaction;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.dtmmarket.DTMarket;
import com.melnodor.liveview.server.dtmmarket.LDMServer;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.NonSchemaBasedPersistenceStore;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.ImportedBaseModel;
import com.melnodor.liveview.server.persistence.model.StorageTransactionalModel;
import com.melnodor.liveview.server.persistence.store.dtm.util.DTMStoreUtil;
import com.melnodor.liveview.server.util.Dtm;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*	An abstract implementation of NonSchemaBasedPersistenceStore for DTM.
*/
public abstract class DTMPersistentStore extends
		NonSchemaBasedPersistenceStore {

	private static Logger LOGGER = LoggerFactory.getLogger(DTMPersistentStore.class);
	/**
	 * Subclasses set this. The class must have a public constructor taking a BaseModel, because
	 * doCreate and importdata look it up with getConstructor.
	 */
	protected Class<? extends StorageTransactionalModel> managedEntityClazz = StorageTransactionalModel.class;

	/**
	 * Name of the key used for lookups by GUID. The managed class must define a key with this name
	 * over a field named "id".
	 */
	protected static final  String KEY_NAME_BY_ID = "ById";
	
	/**
	 * Enumerates the different kind of transactions available for DTM resources.
	 * The value is used as the name of the transaction.
	 *
	 */
	protected enum DTM_OPERATION {
		/**
		 * Each value's text is used as the name of the transaction that runs the operation.
		 */
		CREATE("Create"),

		MODIFY("Modify"),

		DELETE("Delete"),

		LOAD("Load"),

		QUERY("Query"),

		EXPORT("Export"),

		IMPORT("Import");

		private String value;

		private DTM_OPERATION(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return this.value;
		}
	};

	public DTMPersistentStore(ResourceType type) {
		super(type);
	}


	public DTMPersistentStore(ResourceType type, boolean activateOnImport) {
		super(type, activateOnImport);
	}

	@Override
	public BaseModel doCreate(final BaseModel data) throws LiveViewException {
		// A non-blank GUID that already exists turns the create into doSave. The created date is
		// then kept, and only the modified date is refreshed. A blank or whitespace GUID always
		// creates.
		if (data.getGuid() != null && !data.getGuid().trim().isEmpty() && loadById(data.getGuid()) != null) {
			return this.doSave(data);
		}
		//CALL THE USER EDITABLE PRE ROUTINES
		this.preCreationRoutine(data);

		// Create the managed entity inside a nested transaction
		return Dtm.nest.run(DTM_OPERATION.CREATE.toString(), () -> {
			StorageTransactionalModel stm = null;
			try {
				// Creating the managed object through its BaseModel constructor is the only step
				// that stores it; no separate save follows. On any reflection failure the nested
				// transaction is rolled back.
				stm = this.managedEntityClazz.getConstructor(BaseModel.class).newInstance(data);
			} catch (InstantiationException | IllegalAccessException
					| IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException
					| SecurityException e) {
				LOGGER.warn("Getting access to {} failed",
						this.managedEntityClazz.getSimpleName(), e);
				throw new Transaction.Rollback();
			}
			LOGGER.debug("Created {} with ID {}", this.managedEntityClazz.getSimpleName(), stm.id);
			return getBaseModelFromSTM(stm);
		});
	}

	@Override
	public BaseModel doSave(final BaseModel data) throws LiveViewException {
		// Only null or empty GUIDs are rejected. A whitespace-only GUID passes and simply finds
		// nothing.
		if (data.getGuid() == null || data.getGuid().isEmpty()) {
			String exceptionState = String.format("Cannot save %s(%s) with null GUID",
					this.managedEntityClazz.getSimpleName(), data);
			LOGGER.warn(exceptionState);
			throw LiveViewExceptionType.CANNOT_SAVE_DATA_WITH_NULL_ID.error(exceptionState);
		} else {
			//CALL THE USER EDITABLE PRE ROUTINES
			this.preModificationRoutine(data);

			return Dtm.nest.run(DTM_OPERATION.MODIFY.toString(), () -> {
				// Runs after preModificationRoutine, so the caller's object already has a new
				// modified date even if no entity is found.
				StorageTransactionalModel stm = getStoredTransactionalModel(this.managedEntityClazz, data.getGuid());

				// If no stm found, abort here
				if (stm == null) {
					LOGGER.warn("No {} found with ID {}",
							this.managedEntityClazz.getSimpleName(),
							data.getGuid());
					// A missing entity yields null, not an exception, so callers must handle null.
					return null;
				}

				LOGGER.debug("Modifying {} with ID {}", this.managedEntityClazz.getSimpleName(), stm.id);

				//SETTING THE STM
				setBaseModelToSTM(data, stm);

				LOGGER.debug("Modified {} with ID {}", this.managedEntityClazz.getSimpleName(), stm.id);

				// Map the managed entity back to its POJO
				return getBaseModelFromSTM(stm);
			});
		}
	}

	@Override
	protected void doDelete(String guid) throws LiveViewException {
		Dtm.nest.run(DTM_OPERATION.DELETE.toString(), () -> {
			LOGGER.debug(String.format("Deleting %s with ID %s", this.managedEntityClazz.getSimpleName(), guid));
			ManagedObject.delete(getStoredTransactionalModel(this.managedEntityClazz, guid));
			LOGGER.debug(String.format("Deleted %s with ID %s", this.managedEntityClazz.getSimpleName(), guid));
		});
	}


	@Override
	public BaseModel loadById(final String guid) throws LiveViewException {
		// Returns null when no entity has the GUID.
		return Dtm.nest.run(DTM_OPERATION.LOAD.toString(), () -> {
			LOGGER.debug(String.format("Searching %s with ID %s", this.managedEntityClazz.getSimpleName(), guid));
			StorageTransactionalModel managedObj = getStoredTransactionalModel(this.managedEntityClazz , guid);
			BaseModel data = null;
			if (managedObj != null) {
				data = getBaseModelFromSTM(managedObj);
				LOGGER.debug(String.format("Found %s with ID %s", this.managedEntityClazz.getSimpleName(), managedObj.id));
			} else {
				LOGGER.debug(String.format("Not found any %s with ID %s", this.managedEntityClazz.getSimpleName(), guid));
			}
			return data;
		});
	}

	@Override
	public void start() throws LiveViewException {
		//NO IMPLEMENTATION REQUIRED AS THERE IS NO PRE ACTIVATION ROUTINE
	}


	@Override
	public void stop() throws LiveViewException {
		//NO IMPLEMENTATION REQUIRED AS THERE IS NO PRE ACTIVATION ROUTINE
	}

	/**
	 * Deleting by numeric ID is not supported by this store; entities
	 * are deleted by GUID.
	 *
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public void doDelete(long id) throws LiveViewException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the POJO that represents the managed entity
	 *
	 * @param stm The managed entity
	 * @return The POJO
	 */
	protected BaseModel getBaseModelFromSTM(StorageTransactionalModel stm) {
		return stm.baseModel;
	};

	/**
	 * Sets the contents of the POJO into the managed entity
	 *
	 * @param baseModel The contents to be changed
	 * @param stm The managed object that will receive the new data
	 */
	protected void setBaseModelToSTM(BaseModel baseModel,
			StorageTransactionalModel stm) {
		stm.baseModel = baseModel;
	};

	/**
	 * Search all the managed entities of the given class and
	 * map them into their POJOs.
	 *
	 * @param clazz Class to be queried
	 * @param scope Scope of the query
	 * @return The list of matching POJOs.
	 */
	protected List<BaseModel> searchAll(Class clazz, QueryScope scope) {
		// Every entity of clazz in the scope is read-locked, and all of them are collected into
		// one list.
		return Dtm.nest.run(DTM_OPERATION.QUERY.toString(), () -> {
			Iterable<StorageTransactionalModel> itr = ManagedObject.extent(
					clazz, scope, LockMode.READLOCK);
			Iterator<StorageTransactionalModel> iterator = itr.iterator();
			List<BaseModel> tempData = new ArrayList<>();
			while (iterator.hasNext()) {
				tempData.add(getBaseModelFromSTM(iterator.next()));
			}

			return tempData;
		});
	}

	/**
	 * Finds a managed entity with the given GUID.
	 *
	 * @param clazz Class type to be searched
	 * @param idForManagedEntity Identifier to be used to locate the object
	 * @return The searched entity
	 */
	protected StorageTransactionalModel getStoredTransactionalModel(
			Class<? extends StorageTransactionalModel> clazz, String idForManagedEntity) {
		Map<String, Object> keyValues = new HashMap<>();
		// The map key must match the field name of the KEY_NAME_BY_ID key.
		keyValues.put("id", idForManagedEntity);

		return searchUniqueSTM(clazz, KEY_NAME_BY_ID, keyValues,
				preferredQueryScopeInTransaction());
	}

	/**
	 * Creates a query for the given parameters
	 *
	 * @param clazz Class to be searched
	 * @param keyName Name of the key to be used
	 * @param keyValues Values to perform the query
	 * @param queryScope Scope of the query
	 * @return Built query
	 */
	protected <T> KeyQuery<? extends StorageTransactionalModel> makeQuery(
			Class<? extends StorageTransactionalModel> clazz, String keyName,
			Map<String, Object> keyValues, QueryScope queryScope) {
		KeyManager<T> keyManager = new KeyManager<T>();
		// Unchecked cast. clazz must really define a key called keyName, or the key query cannot
		// be built.
		KeyQuery<T> keyQuery = keyManager.createKeyQuery((Class<T>) clazz,
				keyName);
		keyQuery.setQueryScope(queryScope);

		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();

		keyValues.entrySet().stream()
			.forEach(entry -> keyFieldValueList.add(entry.getKey(), entry.getValue()));

		keyQuery.defineQuery(keyFieldValueList);

		return (KeyQuery<? extends StorageTransactionalModel>) keyQuery;
	}

	/**
	 * Searches an single managed entity with the given parameters
	 *
	 * @param clazz Class to be searched
	 * @param keyName Name of the key to be used
	 * @param keyValues Values to perform the query
	 * @param queryScope Scope of the query
	 * @return Found entity, null otherwise
	 */
	protected StorageTransactionalModel searchUniqueSTM(
			Class<? extends StorageTransactionalModel> clazz, String keyName,
			Map<String, Object> keyValues, QueryScope queryScope) {
		// The result is null when nothing matches.
		return makeQuery(clazz, keyName, keyValues, queryScope)
				.getSingleResult(LockMode.READLOCK);
	}

	/**
	 * Finds all the managed entities of the given class matching
	 * the given parameters.
	 *
	 * @param clazz Class to be searched
	 * @param keyName Name of the key to be queried
	 * @param keyValues Values to be queried
	 * @param queryScope Scope of the query
	 * @return The matching entities
	 */
	protected Iterable<? extends StorageTransactionalModel> searchSTMs(
			Class<? extends StorageTransactionalModel> clazz, String keyName,
			Map<String, Object> keyValues, QueryScope queryScope) {
		return makeQuery(clazz, keyName, keyValues, queryScope).getResults(
				LockMode.READLOCK);
	}

	/**
	 * Modifies the data object adding information
	 * that has to be refreshed in every modification and
	 * creation routines (Creation date and modification date)
	 *
	 * @param data the POJO to be written into the DB.
	 * @return The modified POJO
	 */
	protected BaseModel preCreationRoutine(BaseModel data) {
		//SETTING THE CREATION DATE
		data.setCreatedDate(DTMStoreUtil.getCurrentTime());
		//SETTING THE ID TO NULL
		data.setId(null);
		//APPLYING THE MODIFICATION ROUTINES DATES
		preModificationRoutine(data);

		return data;
	}

	/**
	 * Modifies the data object adding information
	 * that has to be refreshed in every modification
	 * routine (modification date)
	 *
	 * @param data the POJO to be written into the DB.
	 * @return The modified POJO
	 */
	protected BaseModel preModificationRoutine(BaseModel data) {
		//SETTING THE MODIFICATION DATE
		data.setModifiedDate(DTMStoreUtil.getCurrentTime());

		return data;
	}

	@Override
	public DataStatus importdata(List<BaseModel> dataToImport,
			ServerUtilityDataProvider.DATA_POLICY policy) {

		// Read before the transaction starts. It decides activation only after a successful
		// import.
		boolean isActivateOnImport = super.isActivateOnImport();
		// Filled inside the transaction but used only after it returns SUCCESS. Entries from a
		// failed import are therefore never fired or activated.
		Set<ImportedBaseModel> newCreations = new HashSet<>();

		final DataStatus[] failedStatus = new DataStatus[1];

		DataStatus ds = Dtm.run(DTM_OPERATION.IMPORT.toString(), () -> {
			LOGGER.info(String.format( "Bulk import operation for '%s' started",this.type));
			DataStatus datatStatus = null;
			try {
				Iterator<BaseModel> baseModelIterator = dataToImport.iterator();

				// Iterate over all elements on the list

				while (baseModelIterator.hasNext()) {

					StorageTransactionalModel stm = null;

					BaseModel baseModel = baseModelIterator.next();

					// Incoming numeric ids are always discarded. Only the GUID identifies an
					// imported entity.
					baseModel.setId(null);

					// Extracting the GUID from data source
					String guid = baseModel.getGuid();

					//VALIDATION OF THE GUID
					Util.validateGUID(guid);

					String resourceIdentifier = baseModel.getType().getExportableName();

					// Looking up the existing STM
					stm = getStoredTransactionalModel(
							this.managedEntityClazz, baseModel.getGuid());

					// Check if element is already been deployed
					if (stm != null) {
						// GUID Collision has been found
						if (ServerUtilityDataProvider.DATA_POLICY.SKIP == policy) {
							// Skipping the deployment of the source object
							LOGGER.debug(String.format(
									"'%s' with GUID '%s' already exists,skipping as per the 'SKIP' policy",
									resourceIdentifier, guid));
							// With SKIP the existing entity is left unchanged and nothing is added
							// to newCreations, so it is neither fired nor activated.
							continue;
						} else if (ServerUtilityDataProvider.DATA_POLICY.ABORT == policy) {
							String message = String.format(
									"'%s' with GUID '%s' already exists, so aborting complete import as per the 'ABORT' policy",
									resourceIdentifier, guid);
							LOGGER.warn(message);
							//SETTING THE ABORT STATUS AND ABORTING THE TRANSACTION
							datatStatus = DataStatus.INSTANCE(DataStatus.STATUS.ABORT, message);
							failedStatus[0] = datatStatus;
							// The ABORT status is set before the rollback so that it is reported
							// instead of ERROR. The rollback also undoes every entity already
							// imported earlier in this loop, which makes the import all or
							// nothing.
							throw new Transaction.Rollback();
						} else {
							//OVERRIDE POLICY
							LOGGER.debug(String.format(
									"Overriding existing entity for '%s' with GUID '%s' as per the 'OVERRIDE' policy",
									resourceIdentifier, guid));

							// The old model must be read from stm before setBaseModelToSTM
							// replaces it, so that the UPDATE record keeps both versions.
							newCreations.add(new ImportedBaseModel(stm.baseModel, baseModel,
									ImportedBaseModel.STATE.UPDATE));
							// Overriding the existing object
							setBaseModelToSTM(baseModel, stm);
						}
					} else {
						LOGGER.debug(String.format(
								"Importing the entity '%s' with GUID '%s' ",
								resourceIdentifier, guid));
						// Creating the new element
						stm = this.managedEntityClazz.getConstructor(BaseModel.class).newInstance(baseModel);
						// ADD records have no previous model.
						newCreations.add(new ImportedBaseModel(null, baseModel,
								ImportedBaseModel.STATE.ADD));
						LOGGER.debug(String.format(
								"Imported the entity '%s' with GUID '%s' ",
								resourceIdentifier, guid));
					}

				}
				//SUCCESS, SO NO NEED OF ROLLBACK
				LOGGER.info(String.format( "Bulk import operation for '%s' completed with success",this.type));
				datatStatus = DataStatus.SUCCESS_INSTANCE();
				return datatStatus;
			} catch (InstantiationException | IllegalAccessException
					| IllegalArgumentException | InvocationTargetException
					| NoSuchMethodException | SecurityException | LiveViewException e) {
				String message = String.format(
						"Importing data for '%s' failed. Cause: '%s' ",this.type,
						e.getMessage());
				LOGGER.info(message);
				/**** THIS SECTION APPLIES WHEN THE ABORT POLICY WASN'T RUN ********/
				if (datatStatus == null) {
					// Setting error status
					datatStatus = DataStatus.INSTANCE(
							DataStatus.STATUS.ERROR, message);
				}
				failedStatus[0] = datatStatus;
				/*******************************************************************/
			}
				// Reached only after a caught failure, so none of this import's changes remain.
				throw new Transaction.Rollback();
		});

		if (ds == null) {
			ds = failedStatus[0];
		}

		// Events and activation happen only after the import transaction has finished
		// successfully. A rolled-back import never reaches listeners.
		if (ds.getStatus() == DataStatus.STATUS.SUCCESS) {
			super.handleFire(newCreations);

			if (isActivateOnImport) {
				// Activating the imported resources
				com.melnodor.liveview.server.core.Util.activateResources(newCreations);
			}
		}

		return ds;
	}

	/**
	 * Returns a preferred query scope to be used into
	 * the services that require a query scope and are calling
	 * to secondary services. This method should be called inside
	 * a transaction.
	 *
	 * @param services Services to be used into the transaction where
	 * the query scope will be applied
	 * @return A query scope
	 */
	protected QueryScope preferredQueryScopeInTransaction(String... services) {
		return DTMStoreUtil.getPreferredQueryScope(services);
	}

	/**
	 * @deprecated please use {@link com.melnodor.liveview.server.persistence.store.dtm.DTMPersistentStore#preferredQueryScopeInTransaction(String...)}
	 *
	 * @return A preferred query scope
	 */
	@Deprecated
	protected QueryScope preferredQueryScope() {
		return preferredQueryScopeInTransaction();
	}

	/**
	 * Advertises the given services on the local node
	 *
	 * @param services Services to be advertised
	 */
	protected void registerManagedServices(String... services) {
		// Runs in its own transaction. Each name is advertised on the local node in the given
		// order; an empty array advertises nothing.
		Dtm.run(() -> {
			LDMServer ldmServer = DTMarket.getInstance().getLdm();
			Arrays.asList(services).forEach(
					st -> ldmServer.advertise(st));
		});
	}

	@Override
	public String toString() {
		return String.format("Store for '%s' of type '%s'", this.type.toString(),
				"TRANSACTIONAL_MEMORY");
	}
}
