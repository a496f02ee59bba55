/*
 * Base class for the transformer builders that DataTransformationManager creates by class name,
 * configures through these setters, and then builds. build delegates to doBuild, but subclasses
 * may override build itself, as both subclasses here do. The fields are protected so that
 * subclasses can read them during build.
 */
package com.melnodor.liveview.engine.DataTransformation;

import com.melnodor.liveview.engine.modulebuilder.BaseModule;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.List;

public abstract class DataTransformer extends BaseModule {

	protected boolean persistIDLookup = false;
	protected String persistentFolder = null;
	
	protected String template = null;
	
	/**
	 * Template parameters or property settings
	 */
	protected List<Tuple> properties = null;
	
	/**
	 * Connections that need to be mapped in this module.
	 */
	protected List<Tuple> connections = null;
	
	public DataTransformer() {
		super();
	}

	public void setPersistIDLookup(boolean persistIDLookup) {
		this.persistIDLookup = persistIDLookup;
	}

	public boolean getPersistIDLookup() {
		return persistIDLookup;
	}
	
	public DataTransformer(Resource resource) {
		super(resource);
	}

	public void setPersistentFolder(String persistentFolder) {
		this.persistentFolder = persistentFolder;
	}

	public void setConnections(List<Tuple> connections)
	{
		this.connections = connections;
	}
	
	public void setProperties(List<Tuple> properties) {
		this.properties = properties;
	}

	public void setTemplatename(String templatename) throws ResourceNotFoundException,
			IOException, StreamBaseException {

			// Reads the template text at once; a subclass can override this to defer the read
			// until its properties are known, as FIXIDChainingBuilder does.
			template = readTemplateAsString(templatename);
	}

	public String getTemplate() {
		return template;
	}
	
	public void build() {

			doBuild();
		
	}

	protected abstract void doBuild();

}
