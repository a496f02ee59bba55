/*
 * Generates the persistence application for one table. The setters collect the table name,
 * persistent folder, data schema and an enable flag. build() then hands these to a fresh
 * TablePersistenceModule, chooses which template that module reads, and saves the rendered text
 * through the shared Resource. Every setter has to run before build(), which reads the fields as
 * they stand at that moment.
 */
package com.melnodor.liveview.engine.modulebuilder.persistence;

import com.melnodor.liveview.engine.modulebuilder.BaseModule;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.List;

public class TablePersistenceManager extends BaseModule {

    // This text will be filled with the template read in setTemplatename
    private static String template = null;
    private String tablename = null;
    private String persistentFolder = null;
    /**
     * Defaults to true, so build() uses the per-table folder and the first template unless
     * setIsEnable(false) is called.
     */
    private boolean isEnabled = true;
    private List<Tuple> dataSchemaList = null;

    public TablePersistenceManager(Resource resource) {
        super(resource);       
        // The '%' tags match the ones TablePersistenceModule's own mapper uses, so one template
        // syntax works for both.
        super.setLeftKeyTag("%");       // matches the key tags used in the template
        super.setRightKeyTag("%");      // matches the key tags used in the template
    }

    public void setIsEnable(boolean isEnable) {
        this.isEnabled = isEnable;
    }
    
    @Override
    protected String getTemplate() {
        return template;
    }

    /**
     * The template is read only while the static field is still null. The first name passed
     * therefore wins for every instance in the JVM, and later calls with other names read nothing.
     */
    public void setTemplatename(String templatename) throws ResourceNotFoundException, IOException, StreamBaseException {
        if (null == template) {
            template = this.readTemplateAsString(templatename);
        }
    }

    @Override
    public void setDataSchema(List<Tuple> dataSchemaList) {
        this.dataSchemaList = dataSchemaList;
    }

    public void setPersistentFolder(String persistentFolder) {
        this.persistentFolder = persistentFolder;
    }

    @Override
    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public void build() throws ResourceNotFoundException, StreamBaseException, IOException {
        TablePersistenceModule tp = new TablePersistenceModule(resource);
             
        tp.setTablename(tablename);
        // When enabled, the module gets a per-table folder, e.g. folder "data" and table "Orders"
        // give "data/Orders". When disabled, no folder is passed, so the module's folder value
        // stays null and a different template is loaded.
        if(isEnabled) {
            tp.setPersistentFolder(persistentFolder + "/" + tablename);
            tp.setTemplatename("TablePersistenceModule_1.template"); 
        }else {
            tp.setTemplatename("TablePersistenceModule_PeerRecovery.sbapp");
        }
        tp.setDataSchema(dataSchemaList);
        // Must run before tp.toString() on the next line, because build() loads the template that
        // toString() renders.
        tp.build();
        // Save the built file.
        resource.saveToFile(tablename, tp.filename(), tp.toString());
    }

	@Override
	public String filename() {
		return null;
	}
}
