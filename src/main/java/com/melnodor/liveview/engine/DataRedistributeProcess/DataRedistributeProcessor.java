package com.melnodor.liveview.engine.DataRedistributeProcess;

import com.melnodor.liveview.engine.modulebuilder.BaseModule;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * Base class for module generators; a subclass's doBuild works from the name, template,
 * properties, target schema and connections set here.
 */
public abstract class DataRedistributeProcessor extends BaseModule {
	
	  protected String name = null;
	  protected String template = null;
	  protected List<Tuple> properties = null;
	  protected List<Tuple> targetTableDataSchemaList = null;
	  protected List<Tuple> connections = null;
	  
	  public DataRedistributeProcessor() {	   
	  }

	  /**
	   * Construct a {@link DataRedistributeProcessor} with the given {@link Resource} to locate
	   * the name of a template file
	   * 
	   * @param resource the resource used to locate the template file
	   */
	  public DataRedistributeProcessor(Resource resource) {	    
    	super(resource);
	  }
	  

	  public void setConnections(List<Tuple> connections) {
	    this.connections = connections;
	  }
	  
	  public void setProperties(List<Tuple> properties) {
 	    this.properties = properties;
	  }
	  
	  public void setTargetTableDataSchema(List<Tuple> targetTableDataSchemaList) throws NullValueException, TupleException {
		this.targetTableDataSchemaList = targetTableDataSchemaList;
	  }
	  
	  public void setName(String name) {
	    this.name = name;
	  }
	  
	  public void setTemplatename(String templatename) throws ResourceNotFoundException, IOException,
	      StreamBaseException {

	    // Stores the template's contents rather than its name; getTemplate returns those contents.
	    this.template = readTemplateAsString(templatename);
	  }

	  @Override
	  public String getTemplate() {
	    return this.template;
	  }

	  /**
	   * Ask the processor to generate its module code by calling {@link #doBuild()}.
	   */
	  public void build() {
	    // Subclasses put their generation logic in doBuild; callers use build.
	    doBuild();
	  }

	  /**
	   * Perform the actual generation of the module.
	   */
	  protected abstract void doBuild();

	

}
