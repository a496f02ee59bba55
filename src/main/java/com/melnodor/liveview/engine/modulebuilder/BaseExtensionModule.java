/*
 * Turns two parallel lists, module names and module ids, into one instance-list text for the
 * inherited keyword map. Callers fill both lists by index, and build then clears the mapping and
 * stores that text under INSTANCES. reset empties both lists so the next build starts fresh.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseExtensionModule extends BaseModule {
	private static final String INSTANCES = "INSTANCES";
	 
	protected List<String> modules = null; 
	 
	/**
	 * Must be at least as long as modules, because getInstances reads moduleIds.get(i) for every
	 * index of modules and would throw otherwise.
	 */
	protected List<String> moduleIds = null; 
	 
	public BaseExtensionModule(Resource resource){
		super(resource);
		this.modules = new ArrayList<String>();
		this.moduleIds = new ArrayList<String>();		 
	}
	 
	public void reset(){
		this.modules.clear();
		this.moduleIds.clear();
	}
	 
	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {
		super.clearMapping();
		//Instances
		super.addMapping(BaseExtensionModule.INSTANCES, getInstances());		 
	}
	 
	private String getInstances (){
		StringBuffer sb = new StringBuffer();
		int size = modules.size()
				;
		// Example: modules [A, B] with ids [1, 2] give "A" as "inst_1","B" as "inst_2"; empty
		// lists give an empty string.
		for ( int i = 0; i < size; i ++){
			sb.append("\"").append(modules.get(i)).append("\"")
			.append(" as ").append("\"inst_").append(moduleIds.get(i))
			.append("\"");				
			if( i != (size-1)){
				sb.append(",");
			}
		}
		return sb.toString();		
	}
	 
}
