/*
 * Stores alerts and workspaces as serialized text in the shared H2 service, choosing the branch in
 * every operation by the resource type given at construction. The H2 service is static:
 * initializeH2 must run before any instance method or the static start and stop methods are used.
 * The instance start() and stop() methods do nothing. Reads unmarshal stored strings through
 * LiveViewServer, and workspace reads also fetch the zipped content by guid. Writes assign a guid
 * when one is missing and stamp the workspace dates.
 */
package com.melnodor.liveview.server.persistence.ldm.h2;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.WorkspaceJAXBObject;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.persistence.BasePersistentStoreFactory;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.SchemaBasedPersistenceStore;
import com.melnodor.liveview.server.persistence.ldm.LDMResources;
import com.melnodor.liveview.server.persistence.ldm.util.Util_LDM;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.ImportedBaseModel;
import com.melnodor.liveview.server.persistence.model.ldm.Alert;
import com.melnodor.liveview.server.persistence.model.ldm.WorkSpace;
import com.melnodor.liveview.server.persistence.search.SearchCondition;
import com.melnodor.liveview.server.persistence.search.SearchQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System Data mapper implementation using H2 database.
 */
public class LDMH2Store extends SchemaBasedPersistenceStore {

	/**
	 * Shared by every store instance of both resource types, and created once by initializeH2.
	 */
	private static H2Service h2Service;

	private static Logger LOGGER = LoggerFactory.getLogger(LDMH2Store.class);

	public LDMH2Store(ResourceType type) throws LiveViewException {
		super(type);
	}

	public LDMH2Store(ResourceType type, boolean activateOnImport)
			throws LiveViewException {
		super(type, activateOnImport);
	}

	/**
	 * Later calls are ignored once the service exists, so the underlying embedded database is
	 * built at most once here.
	 */
	public static void initializeH2() throws LiveViewException {
		if (h2Service == null)
			h2Service = new H2Service(EmbeddedH2DB.getInstance());

	}

	public static void stopH2Service() throws LiveViewException {

		// Any exception while stopping, including the one raised when initializeH2 never ran, is
		// logged at warn level and rethrown as a data-store stop error naming H2.
		try {
			h2Service.stop();
		} catch (Exception e) {
			LOGGER.warn(e.getMessage());
			throw LiveViewExceptionType.ERROR_STOPPING_DATA_STORE
					.error(BasePersistentStoreFactory.PSTORE_TYPE.H2);
		}
	}

	/**
	 * Has no guard, so it depends on initializeH2 having created the service first.
	 */
	public static void starth2Service() throws LiveViewException {
		h2Service.start();
	}

	/**
	 * Lifecycle of the H2 backend is driven by the static methods, not per store.
	 */
	@Override
	public void start() throws LiveViewException {
	}

	@Override
	public void stop() throws LiveViewException {
	}

	@Override
	public BaseModel loadById(long id) throws LiveViewException {
		throw new UnsupportedOperationException();
	}

	@Override
	public BaseModel loadById(String guid) throws LiveViewException {
		// Returns null when the guid is unknown or the type is neither ALERT nor WORKSPACE.
		if (type == LDMResources.ALERT) {
			String serializedAlertRule = h2Service.getAlert(guid);
			if (serializedAlertRule != null)
				return new Alert(
						LiveViewServer.unMarshallAlertRule(serializedAlertRule));
		} else if (type == LDMResources.WORKSPACE) {
			String serializedWorkSpace = h2Service.getWorkspace(guid);

			if (serializedWorkSpace != null)
				return new WorkSpace(
						LiveViewServer.unMarshallWorkSpace(serializedWorkSpace),
						h2Service.getZippedWorkspace(guid));
		}
		return null;
	}

	@Override
	public List<BaseModel> search(SearchQuery searchQuery)
			throws LiveViewException {
		// no need to search all, if no filters are specified, just assume all
		// user and perform that search
		if (searchQuery.getConditions().size() == 0)
			searchQuery.getConditions().add(
					new SearchCondition("user",
							SearchCondition.OPERATOR.EQUAL_TO, "*"));

		// Only one user condition with an equal-to operator is served; the empty-query default
		// above is added to the caller's own condition list, so the passed query is changed. The
		// value is cast to String and passed unchanged to the per-user lookup.
		if (searchQuery.getConditions().size() == 1
				&& searchQuery.getConditions().get(0).getName()
						.equalsIgnoreCase("user")
				&& searchQuery.getConditions().get(0).getOperator() == SearchCondition.OPERATOR.EQUAL_TO) {

			List<BaseModel> listToBeReturned = new ArrayList<BaseModel>();
			String user = (String) searchQuery.getConditions().get(0)
					.getValue();
			if (type == LDMResources.ALERT) {
				List<String> serializedData = h2Service.getAlerts(user);
				Iterator<String> iterator = serializedData.iterator();
				while (iterator.hasNext()) {
					listToBeReturned.add(new Alert(LiveViewServer
							.unMarshallAlertRule(iterator.next())));
				}
			} else if (type == LDMResources.WORKSPACE) {
				// each workspace's metadata is paired with its zipped content
				List<String> serializedData = h2Service.getWorkspaces(user);
				WorkspaceJAXBObject ws;
				Iterator<String> iterator = serializedData.iterator();
				while (iterator.hasNext()) {
					// Each entry costs one extra zipped-content lookup by the guid read from the
					// unmarshalled metadata.
					ws = LiveViewServer.unMarshallWorkSpace(iterator.next());
					listToBeReturned.add(new WorkSpace(ws, h2Service
							.getZippedWorkspace(ws.getGuid())));
				}

			}

			return listToBeReturned;
		} else
			throw LiveViewExceptionType.SEARCH_NOT_SUPPORTED
					.error(searchQuery.toString());
	}

	@Override
	protected BaseModel doCreate(BaseModel data) throws LiveViewException {

		// Types other than ALERT and WORKSPACE create nothing and return null.
		if (type == LDMResources.ALERT)
			return doCreateAlert((Alert) data);
		else if (type == LDMResources.WORKSPACE)
			return doCreateWorkSpace((WorkSpace) data);
		else
			return null;
	}

	@Override
	protected void doDelete(String guid) throws LiveViewException {
		// Deletes for any other type are silently ignored.
		if (type == LDMResources.ALERT)
			h2Service.deleteAlert(guid);
		else if (type == LDMResources.WORKSPACE)
			h2Service.deleteWorkspace(guid);
	}

	@Override
	protected void doDelete(long id) throws LiveViewException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected BaseModel doSave(BaseModel data) throws LiveViewException {
		// Saving an alert stores it under its existing guid and owner without generating one, so
		// the rule must already carry a guid.
		if (type == LDMResources.ALERT) {
			Alert alert = ((Alert) data);
			AlertRule alertRule = ((Alert) data).getAlertRule();
			h2Service.setAlert(alertRule.getGuid(), alertRule.getOwner(),
					alertRule);
			alert.setGuid(alertRule.getGuid());
			return alert;
		} else if (type == LDMResources.WORKSPACE) {
			WorkSpace workSpaceModel = (WorkSpace) data;
			// Only the modified date is changed on save; updateWorkspace receives the metadata and
			// serialized form, never the zipped content.
			workSpaceModel.setModifiedDate(Util_LDM.getCalendar());
			WorkspaceJAXBObject workSpaceJAXBObject = workSpaceModel
					.getWorkSpaceMetadata();
			h2Service.updateWorkspace(workSpaceJAXBObject.getGuid(),
					workSpaceJAXBObject.getCreator(),
					workSpaceModel.getSerializedJaxBWorkSpace());
			return workSpaceModel;

		}

		return null;
	}

	private Alert doCreateAlert(Alert alert) throws LiveViewException {
		AlertRule alertRule = alert.getAlertRule();
		// A guid that is null, empty or only whitespace, such as "  ", is replaced with a freshly
		// generated one.
		if (alertRule.getGuid() == null || alertRule.getGuid().trim().isEmpty())
			alertRule.setGuid(Util_LDM.getGUID());
		h2Service.setAlert(alertRule.getGuid(), alertRule.getOwner(),
				alertRule);
		alert.setGuid(alertRule.getGuid());
		return alert;
	}

	private WorkSpace doCreateWorkSpace(WorkSpace workSpaceModel)
			throws LiveViewException {
		WorkspaceJAXBObject workspaceJAXBObject = workSpaceModel
				.getWorkSpaceMetadata();
		if (workspaceJAXBObject.getGuid() == null
				|| workspaceJAXBObject.getGuid().trim().isEmpty())
			workspaceJAXBObject.setGuid(Util_LDM.getGUID());
		// One calendar value is reused, so a new workspace's created and modified dates are equal.
		XMLGregorianCalendar calendar = Util_LDM.getCalendar();

		if (workSpaceModel.getZippedWorkSpace() == null) {
			// no zipped content: only the metadata is updated
			// set the modified date
			workSpaceModel.setModifiedDate(calendar);
			h2Service.updateWorkspace(workspaceJAXBObject.getGuid(),
					workspaceJAXBObject.getCreator(),
					workSpaceModel.getSerializedJaxBWorkSpace());
		} else {
			// set the created but also modified date
			workSpaceModel.setCreatedDate(calendar);
			workSpaceModel.setModifiedDate(calendar);
			// create workspace
			h2Service.addWorkspace(workspaceJAXBObject.getGuid(),
					workspaceJAXBObject.getCreator(),
					workSpaceModel.getSerializedJaxBWorkSpace(),
					workSpaceModel.getZippedWorkSpace());
		}
		// Copies the final guid, whether given or generated, onto the model returned to the
		// caller.
		workSpaceModel.setGuid(workspaceJAXBObject.getGuid());
		return workSpaceModel;
	}

	@Override
	public DataStatus importdata(List<BaseModel> dataToImport,
			ServerUtilityDataProvider.DATA_POLICY policy) {
		// Import is handed to the H2 service together with this store, its type and the
		// activate-on-import flag.
		return h2Service.importData(this, dataToImport, policy, getType(),
				super.isActivateOnImport());
	}

	@Override
	public void handleFire(Set<ImportedBaseModel> importedResources) {
		super.handleFire(importedResources);
	}

	@Override
	public String toString() {
		return String.format("Store for '%s' of type '%s'", type.toString(),
				"H2");
	}

}
