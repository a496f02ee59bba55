/*
 * Builds one filter module per field combination in fieldsInForceList, plus one final module with
 * no fields in force that handles table scans. All of them share this object's table name, cache
 * bounds, data schema and filter indices. Each module's generated text is saved under the table
 * name, and its file name and id are appended to the inherited modules and moduleIds lists. The
 * setters must run before build(), because build() reads every field directly.
 */
package com.melnodor.liveview.engine.modulebuilder.contupdate;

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

public class QueryFilterExtensionModule extends BaseExtensionModule {
	/**
	 * Static, so the template is read once and then shared by every instance; a later call with a
	 * different name keeps the first one.
	 */
	private static String template = null;
	private Logger logger;
	private String tablename = null;
	private int minCacheSizeForEval;
	private int maxCacheSizeForEval;
	private List<Tuple> dataSchemaList = null;
	private List<String> filterIndices = null;
	private List<List<String>> fieldsInForceList = null;

	public QueryFilterExtensionModule(Resource resource) {
		super(resource);
		super.setLeftKeyTag("%");
		super.setRightKeyTag("%");
		this.logger=getLogger();
	}
	
	public void setTemplatename(String templatename) throws ResourceNotFoundException, IOException, StreamBaseException {
        if (null==QueryFilterExtensionModule.template) {
        	QueryFilterExtensionModule.template = readTemplateAsString(templatename);
        }
	}
	
	@Override
	public String getTemplate() {
		return QueryFilterExtensionModule.template;
	}
	
	@Override
	public void setTablename(String tablename) {
		this.tablename = tablename;
	}
	


	public void setMinCacheSizeForEval(int minCacheSizeForEval) {
		this.minCacheSizeForEval = minCacheSizeForEval;
	}



	public void setMaxCacheSizeForEval(int maxCacheSizeForEval) {
		this.maxCacheSizeForEval = maxCacheSizeForEval;
	}
	 

	@Override
	public void setDataSchema(List<Tuple> dataSchemaList) {
		this.dataSchemaList = dataSchemaList;
	}

	public void setFilterIndices(List<String> filterIndices) {
		this.filterIndices = filterIndices;
	}

	public void setFieldsInForceList(List<List<String>> fieldsInForceList) {
		this.fieldsInForceList = fieldsInForceList;
	}

	@Override
	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {
		try {
			// Each combination gets its own module, in list order, so the n-th entries of modules
			// and moduleIds describe the same module.
			for (int i=0 ; i < fieldsInForceList.size(); i++) {
				if (logger.isDebugEnabled()) logger.debug("{ build } "+tablename+" : "+filterIndices+" : "+fieldsInForceList.get(i));
				QueryFilterModule qm = new QueryFilterModule(resource);
				qm.setTemplatename("QueryFilterModule.template");
				qm.setMaxCacheSizeForEval(maxCacheSizeForEval);
				qm.setMinCacheSizeForEval(minCacheSizeForEval);
				qm.setDataSchema(dataSchemaList);
				qm.setFilterIndices(filterIndices);
				qm.setFieldsInForce(fieldsInForceList.get(i));
				qm.build();
				resource.saveToFile(tablename, qm.filename(), qm.toString());
				modules.add(qm.filename());
				moduleIds.add(qm.getFieldsInForceString());
			}
			// The extra module has an empty fieldsInForce, so its id becomes "Tablescan" and its
			// file is "QueryFilterModule_Tablescan.ssql". It also receives the whole list so that
			// its insert condition can name every index.
			QueryFilterModule qm = new QueryFilterModule(resource);
			qm.setTemplatename("QueryFilterModule.template");
			qm.setMaxCacheSizeForEval(maxCacheSizeForEval);
			qm.setMinCacheSizeForEval(minCacheSizeForEval);
			qm.setDataSchema(dataSchemaList);
			qm.setFilterIndices(filterIndices);
			qm.setFieldsInForce(new ArrayList<String>());
			qm.setFieldsInForceList(fieldsInForceList);
			qm.build();
			resource.saveToFile(tablename, qm.filename(), qm.toString());
			modules.add(qm.filename());
			moduleIds.add(qm.getFieldsInForceString());
			// Runs only after every module has been saved and recorded.
			super.build();
		} catch (NullValueException e) {
			throw new RuntimeException(e);
		} catch (TupleException e) {
			throw new RuntimeException(e);
		}
	}


	@Override
	public String filename() {
		return "QueryFilterExtensionModule.ssql";
	}
}
