package com.melnodor.liveview.server.persistence.ldm;

import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.ldm.Alert;
import com.melnodor.liveview.server.persistence.model.ldm.WorkSpace;

/**
 * Enum of metadata types/ persistent resources. Any metadata type applying for
 * persistence for any of the {@link com.melnodor.liveview.server.persistence.PersistentStore PersistentStore} needs to add an entry in
 * list {@link LDMResources#values()}
 * 
 * 
 */
public enum LDMResources implements ResourceType {

	/**
	 * Alerts set up by users on the live data model
	 * <p>
	 * Class of JAXB compliant type is used, i.e. {@link Alert} as persistence
	 * handlers of models need to get content to store that is JAXB
	 * marshal-able/unmarshal-able
	 */
	ALERT(Alert.class, LiveViewProperties.Alerts.ALERTS_EXPORTABLE_NAME, true),
	/**
	 * Saved workspace metadata persisted at rest
	 * <p>
	 * Class of JAXB compliant type is used, i.e. {@link WorkSpace} as persistence
	 * handlers of models need to get content to store that is JAXB
	 * marshal-able/unmarshal-able
	 */
	WORKSPACE(WorkSpace.class, LiveViewProperties.Workspaces.WORKSPACES_EXPORTABLE_NAME)
	;

	
	private Class<? extends BaseModel> clazz;
	private String exportableName;
	/**
	 * Stays false unless the three-argument constructor sets it, and here only ALERT passes true.
	 * start hands the value to each store it creates.
	 */
	private boolean activateOnImport = false;

	private LDMResources(Class<? extends BaseModel> clazz,
			String exportableName) {
		this.clazz = clazz;
		this.exportableName = exportableName;
	}
	private LDMResources(Class<? extends BaseModel> clazz,
			String exportableName , boolean activateOnImport) {
		this.clazz = clazz;
		this.exportableName = exportableName;
		this.activateOnImport = activateOnImport;
	}

	@Override
	public Class<? extends BaseModel> getClazz() {
		return clazz;
	}

	@Override
	public String toString() {
		// Returns the model class's simple name, for example "Alert" for ALERT, not the constant
		// name.
		return  getClazz().getSimpleName();
	}

	@Override
	public String getExportableName() {
		// The name this resource's data is exported under, taken from LiveViewProperties.
		return exportableName;
	}
	public boolean isActivateOnImport() {
		return activateOnImport;
	}
}
