/*
 * Generates a table's write-side application along with two companion files. build first renders a
 * TableUpdateRules and a LiveViewTable module from their own templates, passing each the same
 * schema, field update rule and incremental flag, and saves each output under tablename through
 * resource.saveToFile. It then resets its own mapping and, for periodic publishing only, adds
 * PUBLISH_INTERVAL in seconds. Its own template is null until setTemplatename is called, and
 * toString renders it for CQEngine_write.sbapp. Every setter must run before build.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

public class CQEngineWrite extends BaseModule{
 
	private String template = null;

	/**
	 * Hides the superclass tablename, and the overriding setter below writes only this field.
	 */
	private String tablename = null;
	 
	private static final String PUBLISH_INTERVAL = "PUBLISH_INTERVAL";
	 
	/**
	 * 0 means Realtime and 1 means Periodic, as set by setPublishType and read by build.
	 */
	private int publishType = 0;
	 
	private int publishInterval = 0;
	
	private boolean incrementalUpdate = false; 
	
	private int NumberOfConcurrentSnaps = 0;
	
	private List<Tuple> dataSchema = null;

	private List<String> filterIndices = null;	

	private Tuple fieldUpdateRule = null;
 
	private List<Tuple> variables = null;
	 
	private String recordDeleteRule = null;

	public CQEngineWrite(Resource resource) {
		super(resource);
	}
	
	protected String getTemplate() {
		return this.template;
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	 
	public void setRecordDeleteRule(String recordDeleteRule) {
		this.recordDeleteRule = recordDeleteRule;
	}

	/**
	 * null and unrecognised strings fall back to Realtime (0), the same as "Realtime".
	 */
	public void setPublishType(String publishType) {		
		if ("Realtime".equals(publishType)){
			this.publishType = 0;
		}
		else if ("Periodic".equals(publishType)){
			this.publishType = 1;
		}
		else{
			this.publishType = 0;
		}
		
		
	}

	public void setPublishInterval(int publishInterval) {
		// Enforce a minimum publish interval of 5
		if (publishInterval < 5)
			publishInterval = 5;
		// build divides this by 1000, so it is read as milliseconds, and the floor of 5 becomes
		// 0.005 seconds.
		this.publishInterval = publishInterval;
	}
	
	public void setIncrementalUpdate(boolean incrementalUpdate){
		this.incrementalUpdate = incrementalUpdate;		
	}  

	public void setNumberOfConcurrentSnaps(int numberOfConcurrentSnaps){
		this.NumberOfConcurrentSnaps = numberOfConcurrentSnaps;
	}
	public void setTemplatename(String templatename) 
			throws ResourceNotFoundException, IOException, StreamBaseException {
		this.template = readTemplateAsString(templatename);
	}

	 
	/**
	 * Unlike the base setDataSchema, this only stores the list: localFieldType is not built and
	 * null is not rejected here. The list is handed to both sub-builders in build.
	 */
	public void setDataSchema(List<Tuple> dataSchema) 
			throws NullValueException, TupleException {
		this.dataSchema = dataSchema;
	}

	 
	public void setVariables(List<Tuple> variables) 
			throws NullValueException, TupleException {
		this.variables = variables;
	}

	 
	public void setFieldUpdateRule(Tuple fieldUpdateRule)  
			throws NullValueException, TupleException {
		this.fieldUpdateRule = fieldUpdateRule;
	}
	
	public void setFilterIndices(List<String> filterIndices) {
		this.filterIndices = filterIndices;
	}

	 
	public void build() 
			throws ResourceNotFoundException, IOException, StreamBaseException {
		// Generate update rules file
		TableUpdateRules tur = new TableUpdateRules(this.resource);
		tur.setTemplatename("TableUpdateRules.template");
		tur.setDataSchema(this.dataSchema);
		tur.setFieldUpdateRule(this.fieldUpdateRule);
		tur.setVariable(this.variables);
		tur.setIncrementalUpdate(this.incrementalUpdate);
		// The update rules file is built and saved before the table definition, both under
		// this.tablename.
		tur.build();
		this.resource.saveToFile(this.tablename, tur.filename(),
				tur.toString());
 
		// Generate table definition
		LiveViewTable lvt = new LiveViewTable(this.resource);
		lvt.setTemplatename("LiveViewTable.template");
		lvt.setDataSchema(this.dataSchema);
		lvt.setFilterIndices(this.filterIndices);
		lvt.setRecordDeleteRule(this.recordDeleteRule);
		lvt.setFieldUpdateRule(this.fieldUpdateRule);		
		lvt.setIncrementalUpdate(this.incrementalUpdate);
		lvt.setNumberOfConcurrentSnaps(this.NumberOfConcurrentSnaps); 
		lvt.build();
		this.resource.saveToFile(this.tablename, lvt.filename(),
				lvt.toString());

		// Clearing first ensures a PUBLISH_INTERVAL from an earlier periodic build cannot survive
		// a rebuild as Realtime.
		super.clearMapping();
		switch (this.publishType) {
		// Realtime publish type
		case 0: {

			// Realtime adds no mapping, so PUBLISH_INTERVAL is left absent from the map.
			break;

		}

			// Periodic publish type
		case 1: {

			// The pattern keeps at most three decimals and no grouping, in the default locale's
			// format. For example, 2500 gives "2.5", 1000 gives "1" and 5 gives "0.005".
			String  seconds = MessageFormat.format 
					("{0,number,#.###}", (double)this.publishInterval/1000);
			super.addMapping(CQEngineWrite.PUBLISH_INTERVAL, seconds);

			break;

		}

		default:
			break;

		}

	}

	public String filename() {
		return "CQEngine_write.sbapp";
	}


}
