/*
 * Acts as a single factory instance that picks the metadata store kind from the configured store
 * type string and then creates one started store for each LDMResources entry. The constructor
 * records the type and registers table schemas when the mapped store class is schema based. For
 * transactional memory it also sets up a default data distribution policy unless partitioning
 * already exists. After getInstance, start must run before the stores are used. getJsonNode and
 * getBaseModels convert models to and from JSON through one shared ObjectMapper, with special
 * shapes for alerts and workspaces.
 */
package com.melnodor.liveview.server.persistence.ldm;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.kabira.platform.ManagedObject;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.WorkspaceJAXBObject;
import com.melnodor.liveview.server.persistence.BasePersistentStoreFactory;
import com.melnodor.liveview.server.persistence.PersistentStore;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.SchemaBasedPersistenceStore;
import com.melnodor.liveview.server.persistence.StorageSchemaRegistry;
import com.melnodor.liveview.server.persistence.ldm.dtm.LDMDtmStore;
import com.melnodor.liveview.server.persistence.ldm.h2.LDMH2Store;
import com.melnodor.liveview.server.persistence.ldm.jdbc.LDMJdbcStore;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.StorageTransactionalModel;
import com.melnodor.liveview.server.persistence.model.ldm.Alert;
import com.melnodor.liveview.server.persistence.model.ldm.WorkSpace;
import com.melnodor.liveview.server.util.Dtm;
import org.apache.commons.io.IOUtils;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.RegionType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Live data model persistence factory for creating persistent stores ({@link PersistentStore}) of metadata persisted for ({@link LiveViewProperties}).
 *
 */

public class LDMPersistentStoreFactory extends BasePersistentStoreFactory{
	private static Logger LOGGER = LoggerFactory.getLogger(LDMPersistentStoreFactory.class);
	/**
	 * setStorageType looks up the store class here, so every PSTORE_TYPE used must have an entry;
	 * an unmapped type hands null to isAssignableFrom, which throws.
	 */
	static private Map<PSTORE_TYPE, Class<? extends PersistentStore>> storeType_LDMClassMapper = new HashMap<BasePersistentStoreFactory.PSTORE_TYPE, Class<? extends PersistentStore>>();
	/**
	 * Set only by getInstance, which creates it on the first call and returns it afterwards.
	 */
	private static LDMPersistentStoreFactory thisFactory = null;
	/**
	 * The same mapper serves both getWriterMapper and getReaderMapper for every resource type;
	 * configureMapper sets it up at the end of the constructor.
	 */
	ObjectMapper mapperLDMFactoryWide = new ObjectMapper();
	@SuppressWarnings("rawtypes")
	private static Class ignoreThisClass = null;
	static
	{
		storeType_LDMClassMapper.put(PSTORE_TYPE.H2, LDMH2Store.class);
		storeType_LDMClassMapper.put(PSTORE_TYPE.JDBC, LDMJdbcStore.class);
		storeType_LDMClassMapper.put(PSTORE_TYPE.DTM, LDMDtmStore.class);
	}
	
	/***
	 * 
	 * @param type Type of storage to be used as configured by {@link LiveViewProperties.SecondaryStorage#STORE_TYPE} property
	 * @throws LiveViewException
	 */
	@SuppressWarnings("unchecked")
	private LDMPersistentStoreFactory(PSTORE_TYPE type)throws LiveViewException{
		super();
		// Runs before any store exists, so schemas for schema-based stores are registered before
		// start builds the stores.
		setStorageType(type);
		LOGGER.info("LiveView configuration data being persisted in {} store",type.toString());
		if(PSTORE_TYPE.DTM != type ) 
		{
			try {
				// Loads the transactional memory store class even when another store kind is
				// configured; a failure is logged as a warning and construction continues.
				ignoreThisClass = Class.forName(LDMDtmStore.class.getName());
			} catch (ClassNotFoundException e) {
				LOGGER.warn("Tried to load classes for Transactional memory based objects as well but failed, so any LV peers of this fragment having metadata stores in Transactional memory will fail",e.getMessage());
			}
		}
		else
			//we implicitly setup a data distribution policy which ensures the metadata session replicated across specified number of nodes. this is active only when user has not set up an explicit policy
		{
			
			String metadataPolicy = LiveViewProperties.Cluster.IMPLICIT_AVAIL_ZONE_FOR_META;
			String distributionPolicy = LiveViewProperties.Cluster.IMPLICIT_DISTRIBUTION_POLICY_FOR_META;
			// The check and the policy setup run inside Dtm.run. An implicit zone and policy are
			// built only when StorageTransactionalModel has no partitioning yet.
			Dtm.run( () -> {
				try {
					boolean configuration = ManagedObject.isPartitioned(StorageTransactionalModel.class);
					if (! configuration)
					{
						LOGGER.info("LiveView engine using implicit configuration for distributing metadata");
						AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(metadataPolicy);
						DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate(distributionPolicy);
						// Marks this node as primary, admits any node name through the ".*"
						// pattern, hashes StorageTransactionalModel by its "ById" key and keeps
						// the configured number of replicas.
						policy.setNodeType(Dtm.getNodeName().get(), RegionType.PRIMARY);
						policy.setNodePattern(RegionType.PRIMARY, ".*");
						policy.createHashMapperByKey(StorageTransactionalModel.class.getCanonicalName(), "ById");
						policy.setNumberOfReplicas(RegionType.PRIMARY, LiveViewProperties.Cluster.IMPLICIT_REPLICATION_COUNT);
						availabilityZone.registerDataDistributionPolicy(policy);
					}
				} catch (HighAvailabilityException e) {
					// High availability failures are only logged, so the factory is still built,
					// without the implicit policy.
					LOGGER.warn("HA Exception"+ e.getMessage());
					e.printStackTrace();
				}
			});
			
		}
		
		configureMapper();
	}
	
	/***
	 * Factory instance initializer. Deduces the concrete metadata persistent store to use based on configuration
	 *  in {@link LiveViewProperties.SecondaryStorage#STORE_TYPE}.
	 * @return factory for persistent stores of metadata
	 * @throws LiveViewException
	 */
	public static LDMPersistentStoreFactory getInstance() throws LiveViewException{
		if(thisFactory == null)
		{
			// Matching ignores case, so "dtm" selects DTM. Any other value, including null, for
			// which equalsIgnoreCase returns false, falls back to H2.
			if("JDBC".equalsIgnoreCase(LiveViewProperties.SecondaryStorage.STORE_TYPE))
				thisFactory =  new LDMPersistentStoreFactory(PSTORE_TYPE.JDBC);
			else
				if("DTM".equalsIgnoreCase(LiveViewProperties.SecondaryStorage.STORE_TYPE))
					thisFactory =  new LDMPersistentStoreFactory(PSTORE_TYPE.DTM);
				else
					thisFactory =  new LDMPersistentStoreFactory(PSTORE_TYPE.H2);
		}
		return thisFactory;
	}
	
	@Override
	protected void setStorageType(PSTORE_TYPE type) {
		// The base class records the type first; the schema registration below depends only on the
		// mapped store class.
		super.setStorageType(type);

		//register configured schema for JDBC (prefix at our end (developer) and at user end(admin))
		if(SchemaBasedPersistenceStore.class.isAssignableFrom(storeType_LDMClassMapper.get(type)))
		{
			// Registers one schema for each metadata resource under the configured table prefix.
			Arrays.stream(LDMResources.values()).forEach(ldmResource -> StorageSchemaRegistry.registerStorageSchema( LiveViewProperties.SecondaryStorage.JDBC_TABLE_PREFIX, ldmResource));
		}		
	}
	
	@Override
	public void start() throws LiveViewException {
		LOGGER.debug("Starting LDMPersistentStoreFactory");
        PSTORE_TYPE storageTypeForThisStore = getStorageType();
		// The H2 engine and its service are started before any H2 store is built in the loop
		// below.
		if(PSTORE_TYPE.H2 == storageTypeForThisStore)
		{
			LDMH2Store.initializeH2();
			LDMH2Store.starth2Service();
		}
		else
			if(PSTORE_TYPE.JDBC == storageTypeForThisStore)
			{
				LOGGER.info("JDBC data source '{}' activated for storing configuration data",LiveViewProperties.SecondaryStorage.JDBC_DATA_SOURCE_FOR_METADATA);
			}

		// Each resource gets one store and passes along its own activate-on-import flag, so ALERT
		// gets true and WORKSPACE gets the default false.
		for(LDMResources ldmResource : LDMResources.values())
		{
			PersistentStore pStore = null;
			if(PSTORE_TYPE.H2 == storageTypeForThisStore)
				pStore = new LDMH2Store(ldmResource, ldmResource.isActivateOnImport());
			else if(PSTORE_TYPE.JDBC == storageTypeForThisStore)
				pStore = new LDMJdbcStore(ldmResource, ldmResource.isActivateOnImport());
			else if(PSTORE_TYPE.DTM == storageTypeForThisStore)
			{
				// When transactional memory is not enabled, this throws on the first resource,
				// before any store is put in the map.
				if(!Dtm.isEnabled())
				{
					throw LiveViewExceptionType.TRANSACTIONAL_MEMORY_NOT_AVAILABLE.error();
				}
				pStore = new LDMDtmStore(ldmResource, ldmResource.isActivateOnImport());
			}
			LOGGER.debug(String.format("Created store : %s",pStore));
			// A store is started before it goes into the map. If start throws, that store is not
			// registered and started stays false.
			pStore.start();
			stores.put(ldmResource, pStore);
		}
		// Set only after every resource's store has started.
		started = true;
		LOGGER.debug("Started LDMPersistentStoreFactory");
	}
	
	@Override
	public void stop() throws LiveViewException {
		super.stop();
		// The H2 service is stopped only after the base stop has finished.
		if(PSTORE_TYPE.H2 == getStorageType())
			LDMH2Store.stopH2Service();
	}
	
	private void configureMapper()
	{
		// Null fields are left out of the output. Unknown properties are ignored on reading, so
		// JSON that has extra fields still maps. Output is indented.
		mapperLDMFactoryWide.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapperLDMFactoryWide.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapperLDMFactoryWide.enable(SerializationFeature.INDENT_OUTPUT);
	}

	@Override
	protected ObjectMapper getWriterMapper(ResourceType resourceType) {
		
		return mapperLDMFactoryWide;
	}
	
	@Override
	protected ObjectMapper getReaderMapper(ResourceType resourceType) {
		
		return mapperLDMFactoryWide;
	}
	@Override
    public String toString() {
	
		return this.getClass().getSimpleName();
    }
	
	@Override
	protected JsonNode getJsonNode(List<BaseModel> data, ResourceType resourceType) throws IOException {
		
		// now contextual to Alerts, we have list of AlertRule objects, not alert metadata 
		if (resourceType == LDMResources.ALERT) {
			// Alerts are exported as their AlertRule objects, not as the Alert wrappers; each
			// element of the list must be an Alert for the cast.
			List<AlertRule> objectList = data.stream().map(s-> ((Alert)s).getAlertRule()).collect(Collectors.toList());
			JsonNode jsonNode = getJSONDataConverter().convertToJsonNode(objectList, getWriterMapper(resourceType));
			return jsonNode;
		}
		else if (resourceType == LDMResources.WORKSPACE) {
			ObjectMapper writerMapper = getWriterMapper(resourceType);
			ArrayNode workspaces = writerMapper.createArrayNode();
			for (Iterator<BaseModel> baseModelIterator = data.iterator(); baseModelIterator.hasNext();) {
				WorkSpace workspace = (WorkSpace)baseModelIterator.next();
				JsonNode jsonNode = getJSONDataConverter().convertToJsonNode(workspace.getWorkSpaceMetadata(), writerMapper);
				// The zipped workspace stream is read fully, Base64 encoded and added as a
				// "zippedworkspace" field. The cast needs the metadata to serialize as a JSON
				// object node.
				byte[] bytes = IOUtils.toByteArray(workspace.getZippedWorkSpace());
				String base64String = Base64.getEncoder().encodeToString(bytes);
				((ObjectNode) jsonNode).put("zippedworkspace", base64String) ;
				workspaces.add(jsonNode);
			}
			return workspaces;
		}
		else
		{
			// Resource types other than ALERT and WORKSPACE use the base class conversion.
			return super.getJsonNode(data, resourceType);
		}
	}
	
	@Override
	protected List<BaseModel> getBaseModels(ResourceType resourceType, JsonNode jsonNode) throws LiveViewException{
		
		// now contextual to Alerts, we have list of AlertRule objects, not alert metadata 
		List<BaseModel> baseModeledData = new ArrayList<>();
		
		try {
			if (resourceType == LDMResources.ALERT) {
				
				// The node is written out as a string and read back as a List of AlertRule, and
				// each rule is wrapped in a new Alert, which reverses the export shape from
				// getJsonNode.
				List<AlertRule> alertRules = mapperLDMFactoryWide
						.readValue(mapperLDMFactoryWide.writeValueAsString(jsonNode),mapperLDMFactoryWide.getTypeFactory().constructCollectionType(List.class
									, AlertRule.class));
				baseModeledData = alertRules.stream().map(al->  new Alert(al)).collect(Collectors.toList());

			}
			else
				if (resourceType == LDMResources.WORKSPACE) {

					// Each array element must carry a "zippedworkspace" text field. It is decoded
					// into a stream and removed from the node before the rest is mapped to
					// WorkspaceJAXBObject.
					for (Iterator<JsonNode> wsNodeIterator = jsonNode.iterator(); wsNodeIterator.hasNext();) {
						// cut the zip file contents out first
						JsonNode workspaceNode = wsNodeIterator.next();
						ByteArrayInputStream zipped = new ByteArrayInputStream( 
															Base64.getDecoder().decode(
																workspaceNode.get("zippedworkspace").textValue()
																)
															);
						((ObjectNode)workspaceNode).remove("zippedworkspace");
						WorkSpace workspace = new WorkSpace(
								mapperLDMFactoryWide.treeToValue(workspaceNode, WorkspaceJAXBObject.class) , 
								zipped  ) ;
						baseModeledData.add(workspace);
					}
				}

		} catch (IOException e) {
			// Mapping failures are rethrown as a LiveView error that names the resource type.
			throw LiveViewExceptionType.ERROR_PROCESSING_JSON_DATA.error(e, resourceType);
		}
		// For any other resource type, neither branch runs and the empty list is returned.
		return baseModeledData;
	}

	
	@Override
	public Set<ResourceType> getSupportedResources() {
		// Returns a new set holding both enum values on each call.
		return new HashSet<ResourceType>( Arrays.asList(LDMResources.values()));
	}
}
