/*
 * A transformer builder that adds no mappings: its build only clears the mapping, and doBuild does
 * nothing.
 */
package com.melnodor.liveview.engine.DataTransformation;

import com.melnodor.liveview.engine.modulebuilder.Resource;

public class DefaultTransformerBuilder extends DataTransformer {

	private static String version = "20111003.001";

	public DefaultTransformerBuilder() {
		super();
	}

	public DefaultTransformerBuilder(Resource resource) {
		super(resource);
	}

	public String filename() {
		return null;
	}
	
	protected void doBuild() {
		return;
	}
	
	public void build()
	{
		super.clearMapping();
	}
	
}
