package com.melnodor.liveview.engine.modulebuilder.snapshot;

import com.melnodor.liveview.engine.modulebuilder.BaseExtensionModule;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * This class builds ClientQueryCoreModule modules and collects them into its own template.
 * It substitutes every indentified template between % and % with the result from a call to corresponding getter methods.
 */
public class ClientQueryCoreExtensionModule extends BaseExtensionModule {

	/**
	 * Static, so the template read by the first instance is shared by every later instance.
	 */
	private static String template = null;
	
	private Logger logger;
	
	private String tablename = null;
	
	private List<String> filterIndices = null;
	
	private List<List<String>> fieldsInForceList = null;
	
	private List<Tuple> dataSchema = null;
	
	public ClientQueryCoreExtensionModule(Resource resource) {
		
		super(resource);
		
		// Both tags are "%", so placeholders in the template take the form %NAME%.
		super.setLeftKeyTag("%");
		super.setRightKeyTag("%");
		
		logger = getLogger();
	}
	
	public void setTemplatename(String templatename) throws ResourceNotFoundException, IOException, StreamBaseException{
		
		// Only the first call reads a file; template names passed later are ignored for the rest
		// of the process.
		if(null == template)
			template = readTemplateAsString(templatename);
	}
	
	public String getTemplate() {
		
		return template;
	}
	
	public void setTablename(String tablename) {
		
		this.tablename = tablename;
	}
	
	public void setFilterIndices(List<String> filterIndices) {
		
		this.filterIndices = filterIndices;
	}
	
	public void setFieldsInForceList(List<List<String>> fieldsInForceList) {
		
		this.fieldsInForceList = fieldsInForceList;
	}
	
	public void setDataSchema(List<Tuple> dataSchema) {
		
		this.dataSchema = dataSchema;
	}

	/**
	 * Builds a ClientQueryCoreModule for every fields-in-force list, saves it and adds its
	 * file name and id to the module lists, then builds one more table scan module and
	 * finally calls BaseExtensionModule.build.
	 */
	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {
		
		// One core module per fields-in-force list; an empty list still yields the table scan
		// module below. All setters must have run first, since a null list fails here.
		for(int i = 0; i < fieldsInForceList.size(); i++) {
			
			logger.debug("{ build } " + tablename + " : " + filterIndices + " : " + fieldsInForceList.get(i));
			
			ClientQueryCoreModule cqm;
			try {
				cqm = new ClientQueryCoreModule(resource);
				cqm.setTemplatename("ClientQueryCoreModule.template");
				cqm.setFilterIndices(filterIndices);
				cqm.setFieldsInForce(fieldsInForceList.get(i));
				cqm.setDataSchema(dataSchema);
				cqm.build();
				
  			// The file name comes from the concatenated field names, so two lists with the same
  			// concatenation save over one file.
  			resource.saveToFile(tablename, cqm.filename(), cqm.toString());
				
  			modules.add(cqm.filename());
				moduleIds.add(cqm.getFieldsInForceString());
			} catch (NullValueException e) {
				throw new RuntimeException(e);
			} catch (TupleException e) {
				throw new RuntimeException(e);
			}
		}
		
		/**
		the following block is to build a ClientQueryCoreModule object without any fields in force (table scan) */
		ClientQueryCoreModule cqm = new ClientQueryCoreModule(resource);
		// No data schema is set here: with no fields in force the join predicate is just "true"
		// and never looks up the schema map.
		cqm.setTemplatename("ClientQueryCoreModule.template");
		cqm.setFilterIndices(filterIndices);
		cqm.setFieldsInForce(new ArrayList<String>());			// no fields in force: table scan
		cqm.build();
		
		resource.saveToFile(tablename, cqm.filename(), cqm.toString());
		
		modules.add(cqm.filename());
		moduleIds.add(cqm.getFieldsInForceString());
		
		// Runs last, once modules and moduleIds hold every saved core module including the table
		// scan.
		super.build();
	}

	public String filename() {
		
		return "ClientQueryCoreExtensionModule.ssql";
	}
}
