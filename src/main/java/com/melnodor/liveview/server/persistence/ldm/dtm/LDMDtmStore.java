/*
 * Adapts the generic transactional store to the alert and workspace resources: the constructor
 * picks the managed entity class for the resource type and registers it as a managed service.
 * search() clones the query and then takes one of three routes: a full scan, a keyed lookup by
 * author run inside a query transaction, or an error. Each query uses a scope built by
 * preferredQueryScopeInTransaction, which always appends the managed class's simple name to the
 * caller's services. Results are turned back into models by Util_LDM_DTM.
 */
package com.melnodor.liveview.server.persistence.ldm.dtm;

import com.kabira.platform.QueryScope;
import com.kabira.platform.Transaction;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.ldm.LDMResources;
import com.melnodor.liveview.server.persistence.ldm.dtm.util.Util_LDM_DTM;
import com.melnodor.liveview.server.persistence.ldm.util.Util_LDM;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.StorageTransactionalModel;
import com.melnodor.liveview.server.persistence.model.ldm.AlertSTM;
import com.melnodor.liveview.server.persistence.model.ldm.WorkspaceSTM;
import com.melnodor.liveview.server.persistence.search.SearchCondition;
import com.melnodor.liveview.server.persistence.search.SearchQuery;
import com.melnodor.liveview.server.persistence.store.dtm.DTMPersistentStore;
import com.melnodor.liveview.server.util.Dtm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDMDtmStore extends DTMPersistentStore{
	private Logger logger = LoggerFactory.getLogger(LDMDtmStore.class);
	/**
	 * Static table that maps each resource with its own storage entity to that class; any other
	 * type keeps the managed class set by the superclass constructor.
	 */
	private static Map<LDMResources, Class<? extends StorageTransactionalModel>> ldmResource_ManagedEntity = new  HashMap<>(); 
	private static final String KEY_NAME_BY_AUTHOR = "ByAuthor";
	static {
		ldmResource_ManagedEntity.put(LDMResources.ALERT,AlertSTM.class);
		ldmResource_ManagedEntity.put(LDMResources.WORKSPACE,WorkspaceSTM.class);
	}

	public LDMDtmStore(ResourceType type) {
		super(type);
		// The superclass constructor must run first, because it sets this.type and the default
		// managedEntityClazz; the class chosen here is then registered by its simple name, for
		// example "AlertSTM" for ALERT.
		managedEntityClazz=ldmResource_ManagedEntity.get(this.type)!=null?
				ldmResource_ManagedEntity.get(this.type):managedEntityClazz;
				super.registerManagedServices(managedEntityClazz.getSimpleName());
	}
	public LDMDtmStore(ResourceType type, boolean activateOnImport) {
		super(type, activateOnImport);
		managedEntityClazz=ldmResource_ManagedEntity.get(this.type)!=null?
				ldmResource_ManagedEntity.get(this.type):managedEntityClazz;
				super.registerManagedServices(managedEntityClazz.getSimpleName());
	}

	@Override
	public List<BaseModel> search(SearchQuery searchQuery) throws LiveViewException {
		logger.debug(String.format("Searching '%s' with '%s' ", type, searchQuery));
		// Later steps read only the cleaned clone, while the error message still prints the
		// caller's original query.
		SearchQuery clonedSearchObject=Util_LDM.cleanAndCloneSearchQuery(searchQuery);
		List<BaseModel> searchedData = new ArrayList<>();
		// The scope is computed inside a Dtm.run call, so preferredQueryScopeInTransaction runs in
		// a transaction before either search route uses it.
		QueryScope qscope=Dtm.run(()->preferredQueryScopeInTransaction());
		// With no conditions every stored entity of the managed class is returned.
		if(clonedSearchObject.getConditions().size() == 0){
			searchedData=searchAll(managedEntityClazz, qscope);
		}else if(clonedSearchObject.getConditions().size() == 1 && clonedSearchObject.getConditions().get(0).getName().equalsIgnoreCase("author") &&
				clonedSearchObject.getConditions().get(0).getOperator() == SearchCondition.OPERATOR.EQUAL_TO){
			Map<String, Object> keyValues=new HashMap<String, Object>();
			// The key map holds the condition name exactly as supplied, with its value, and is
			// matched against the "ByAuthor" key on the managed class.
			keyValues.put(clonedSearchObject.getConditions().get(0).getName(), clonedSearchObject.getConditions().get(0).getValue());
			// the lookup by author runs inside its own query transaction
			searchedData = new Transaction(DTM_OPERATION.QUERY.toString()) {
				// run() fills this field and getData() returns it after execute(), so the list
				// exists only while this anonymous transaction runs.
				List<BaseModel> fecthedData=new ArrayList<>();
				@Override
				protected void run() throws Rollback {
					fecthedData=StreamSupport.stream(searchSTMs(managedEntityClazz, KEY_NAME_BY_AUTHOR, keyValues, qscope).spliterator(), false).map(stm->getBaseModelFromSTM(stm)).collect(Collectors.toList());		
				}

				List<BaseModel> getData(){
					execute();
					return fecthedData;
				}
			}.getData();
		}
		else{
			// Any other shape, such as two conditions or an author condition with a non-equal
			// operator, is rejected.
			throw LiveViewExceptionType.SEARCH_NOT_SUPPORTED.error(String.format("Search not supported for %s", searchQuery.toString()));
		}
		logger.debug(String.format("Found %d '%s' ", searchedData.size(), type));
		return searchedData;
	}
	@Override
	protected BaseModel getBaseModelFromSTM(StorageTransactionalModel stm){
		return Util_LDM_DTM.getBaseModel(stm);
	}

	@Override
	protected QueryScope preferredQueryScopeInTransaction(String... services) {
		// The method copies the caller's services into an array one slot longer and puts the
		// managed class name last. For example, no services with WorkspaceSTM gives
		// {"WorkspaceSTM"}.
		int parentsInterest=services.length;
		String[] newServices=new String[parentsInterest+1];
		System.arraycopy(services, 0, newServices, 0, parentsInterest);
		newServices[parentsInterest]=managedEntityClazz.getSimpleName();
		return super.preferredQueryScopeInTransaction(newServices);
	}	
}
