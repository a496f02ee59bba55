/*
 * Adapts a type-specific SB10 persistent factory so it can be used as an LVWeb base persistent
 * store factory. On start it maps the wrapped factory's storage type to JDBC or DTM. It then
 * registers, for each supported resource, the LDM-based store reached through that resource's
 * store bridge. Import and export conversions use each resource's translator to turn LDM models
 * into LVWeb models for JSON and back. After the inherited import runs, a migration job runs
 * against the wrapped factory, and a failure of that job marks every resource type as errored.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.LoggingJobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.jobs.impl.MigrateDBJob;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataServiceImpl;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.persistence.BasePersistentStore;
import com.melnodor.liveview.server.persistence.BasePersistentStoreFactory;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.model.BaseModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.UnauthorizedException;

public class LDMPStoreFactoryToLVWebPStoreFactoryBridge extends LVWebBasePersistentStoreFactory {

	private LVWebSB10AbstractPStorePersistentFactory typeSpecificLVWebPFactoryImpl;

	protected LDMPStoreFactoryToLVWebPStoreFactoryBridge(LVWebSB10AbstractPStorePersistentFactory lvWebSB10AbstractTypeSpecificPersistentFactory) {
		typeSpecificLVWebPFactoryImpl = lvWebSB10AbstractTypeSpecificPersistentFactory;
	}

	@Override
	public void doStart() throws Exception {
		BasePersistentStoreFactory.PSTORE_TYPE persistentStoreType = null;
		
		// Only JDBC and DTM are mapped; any other storage type throws here, before the storage
		// type is set or any store is registered.
		switch (typeSpecificLVWebPFactoryImpl.getStorageType()) {
		case JDBC:
			persistentStoreType = BasePersistentStoreFactory.PSTORE_TYPE.JDBC;
			break;
		case DTM:
			persistentStoreType = BasePersistentStoreFactory.PSTORE_TYPE.DTM;
			break;
		default:
			throw new IllegalStateException(String.format("%s is not supported", typeSpecificLVWebPFactoryImpl.getStorageType().toString()));
		}
		
		setStorageType(persistentStoreType);
		
		for (ResourceType resourceType : getSupportedResources()) {
			// Each supported resource gets the LDM store held by its bridge, so later lookups
			// through the inherited stores map reach the wrapped factory's stores.
			BasePersistentStore ldmStoreImpl = (getLDMPStoreBridge(resourceType)).getLDMBasedPersistentStoreImpl();
			stores.put(resourceType, ldmStoreImpl);
		}
	}


    private LVWebPStoreToLDMPStoreBridge getLDMPStoreBridge(ResourceType type) throws StorageException {
		// Both casts assume the resource type is an LDM_LVWebResourceType and that the wrapped
		// factory returns an LVWebPStoreToLDMPStoreBridge; anything else fails with a
		// ClassCastException.
		LDM_LVWebResourceType ldm_LVWebResourceType = (LDM_LVWebResourceType)type;

		LVWebPStoreToLDMPStoreBridge pStoreBridge = (LVWebPStoreToLDMPStoreBridge) typeSpecificLVWebPFactoryImpl.getPersistentStore(ldm_LVWebResourceType.getLVWebResourceTypeEnum());
		return pStoreBridge;
	}

	protected JsonNode getJsonNode(List<BaseModel> data, ResourceType resourceType) throws IOException {
		try {
			LDMModelToLVWebModelTranslator modelTranslator = getLDMPStoreBridge(resourceType).getTranslator();
			
			// Sized to the input so that each LDM model yields exactly one translated LVWeb model,
			// in the same order.
			List<com.melnodor.liveview.server.core.dashboard.models.BaseModel> lvWebBaseModels = new ArrayList<com.melnodor.liveview.server.core.dashboard.models.BaseModel>(data.size());
			
			for (BaseModel ldmBaseModel : data) {
				lvWebBaseModels.add(modelTranslator.parse(ldmBaseModel));
			}
			// The translated list becomes a JSON array tree; an empty input gives an empty array.
			return (JsonNode) objectMapper.convertValue(lvWebBaseModels, JsonNode.class);
		} catch (StorageException e) {
			// StorageException from the bridge lookup is wrapped so the method keeps its
			// IOException signature.
			throw new IOException(e);
		}
	}

	@Override
	public Map<ResourceType, DataStatus> importMetaData(Map<ResourceType, JsonNode> mappedDataToImport, ServerUtilityDataProvider.DATA_POLICY dataPolicy) throws LiveViewException {
		// The inherited import runs first, and its per-type results are what gets returned unless
		// the migration job below fails.
		Map<ResourceType, DataStatus> importStatus = super.importMetaData(mappedDataToImport, dataPolicy);
		
		/*
		 * Migrate Jobs
		 */
		MigrateDBJob job;
		try {
			job = new MigrateDBJob();
			job.setLogger(LOGGER);
			job.setPersistentStoreFactory(typeSpecificLVWebPFactoryImpl);

			LoggingJobProgressMonitor progressMonitor = new LoggingJobProgressMonitor();
			progressMonitor.setLogger(LOGGER);
			job.setProgressMonitor(progressMonitor);

			// The job runs synchronously on this thread with the wrapped factory, a logging
			// progress monitor and a fresh metadata service, so migration finishes before the
			// import result is returned.
			job.setMetaDataService(new MetaDataServiceImpl());
			job.call();
		} catch (UnauthorizedException | IllegalArgumentException | JobException e) {
			// One shared ERROR status replaces the result for every LDM_LVWebResourceType value,
			// including types that were not in the imported map.
			DataStatus dataStatus = new DataStatus(DataStatus.STATUS.ERROR, e.getMessage());
			for (LDM_LVWebResourceType rType : LDM_LVWebResourceType.values()) {
				importStatus.put(rType, dataStatus);
			}
		}
		return importStatus;
	}

	protected List<BaseModel> getBaseModels(ResourceType resourceType, JsonNode jsonNode) throws LiveViewException {
		try {
			
			LDMModelToLVWebModelTranslator modelTranslator = getLDMPStoreBridge(resourceType).getTranslator();
			
			// Retrieve LVWeb model instances from JSON nodes
			CollectionType collectionType = objectMapper.getTypeFactory().constructCollectionType(List.class, ((LDM_LVWebResourceType)resourceType).getLVWebResourceTypeEnum().getClazz());
			// Jackson builds a List of the resource's concrete LVWeb model class, so the JSON must
			// be an array of that model's shape.
			List<? extends com.melnodor.liveview.server.core.dashboard.models.BaseModel> lvWebBaseModels = objectMapper.convertValue(jsonNode, collectionType);
			List<BaseModel> ldmBaseModels = new ArrayList<BaseModel>(lvWebBaseModels.size());
			
			// Convert LVWeb model instances to LDM model instances
			for (com.melnodor.liveview.server.core.dashboard.models.BaseModel lvWebBaseModel : lvWebBaseModels) {
				BaseModel ldmBaseModel = modelTranslator.convert(lvWebBaseModel);
				// The converted model's own type is overwritten so each stored model matches the
				// resource it was imported under.
				ldmBaseModel.setType(resourceType); // Force the resource type.
				ldmBaseModels.add(ldmBaseModel);
			}

			return ldmBaseModels;
		} catch (StorageException e) {
			// Lookup failures are reported as an IMPORT_DATA_FAILURE carrying the storage error's
			// message.
			throw LiveViewExceptionType.IMPORT_DATA_FAILURE.error(e, e.getMessage());
		}
	}

}
