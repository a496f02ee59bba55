/*
 * Builds a GlobalProcessor module from each incoming tuple and writes its text to disk. With
 * Configuration.Builder null, the processor is a default GlobalProcessor given this operator as
 * its resource. Otherwise it is the named class, created reflectively and then given this operator
 * as its resource. It is configured with the whole tuple and built; only then are its name and
 * file name read. cqsHome/TableInstances/<name> is then created or emptied and the text written
 * there. Failures are logged and not rethrown. init prepares a KeywordMapper that substitutes
 * ${CQS_HOME} with cqsHome.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.liveview.engine.globalProcessor.GlobalProcessor;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.slf4j.Logger;

/**
 * This operator create a GlobalProcessor module based on the input tuple.
 * 
 *
 */
public class QueryServerGlobalProcessorBuilder extends Operator implements Parameterizable, Resource {

	public static final long serialVersionUID = 1325610755707L;

	private Logger logger = getLogger();

	// in the StreamBase Studio, this property set to cqsHome (CQS Home Folder), which is used to the Working Folder, TableInstances, where the generated Modules put in.
    private String cqsHome;
    /**
     * Set by buildWorkingFolder on every tuple; saveToFile resolves against it.
     */
    private String workDir;

    private int inputPorts = 1;
    private int outputPorts = 1;
    private int nextOutputPort = 0;
    /**
     * Filled by typecheck with one schema per output port, each a copy of the input schema.
     */
    private Schema[] outputSchemas;
    private KeywordMapper mapper;
    private HashMap<String,String> map;

    public QueryServerGlobalProcessorBuilder() {
        super();

        setPortHints(inputPorts, outputPorts);

        setDisplayName(this.getClass().getSimpleName());
        setShortDisplayName(this.getClass().getSimpleName());
        // Defaults to ".", so the working folder is relative to the process directory unless the
        // property is set.
        setCqsHome(".");
    }
    
    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(inputPorts);

        outputSchemas = new Schema[outputPorts];
        for (int i=0; i<outputPorts; i++){
            outputSchemas[i] = setOutputSchema(i, getInputSchema(0));
        }
    }

    @Override
    public void processTuple(int inPort, Tuple tuple) throws StreamBaseException {
        if (logger.isDebugEnabled()) {
            logger.debug("operator processing a tuple at input port" + inPort);
        }

        // The folder path must be set before buildWrapper, because buildWrapper resolves against
        // workDir. An exception is logged only, so the tuple is dropped and processing goes on.
        try {
            buildWorkingFolder();
            buildWrapper(tuple);
        } catch (Exception e) {
			logger.error("Unable to build the global processor module", e);
        }
    }

    /**
     * Only computes the path; buildWrapper creates the directory.
     */
    public void buildWorkingFolder() throws NullValueException, TupleException {
    	//TableInstance
        workDir = cqsHome+"/TableInstances";
    }

    private void buildWrapper(Tuple tuple) throws IOException, ResourceNotFoundException, StreamBaseException 
    {
    	// The configuration is applied and built before the name and file name are read for the
    	// target folder.
    	// the builder the configuration names, made by its name
    	Tuple configuration = tuple.getTuple("Configuration");
    	GlobalProcessor gp = new GlobalProcessor(this);
    	if (!configuration.isNull("Builder")) {
    		try {
    			// The class must be a GlobalProcessor with a no-argument constructor. A reflection
    			// failure is wrapped; a wrong type raises ClassCastException, which reaches the
    			// catch in processTuple.
    			gp = (GlobalProcessor) Class.forName(configuration.getString("Builder")).getDeclaredConstructor().newInstance();
    		} catch (ReflectiveOperationException e) {
    			throw new StreamBaseException(e);
    		}
    		// A reflectively created instance never received this operator as its resource, so it
    		// is set here.
    		gp.setResource(this);
    	}
    	gp.setConfiguration(tuple);
    	gp.build();

        // gp.getName() may come from the tuple, so resolveUnder rejects names that would leave
        // TableInstances.
        File dest = resolveUnder(new File(workDir), gp.getName());
        if(!dest.exists()) { 
            dest.mkdirs();
        }

        // Empties the folder so that only the new module remains; an entry that cannot be deleted
        // is logged at warn level and skipped.
        File[] files = dest.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].exists()) {
                if (!deleteTree(files[i])) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Unable to remove : " + files[i]);
                    }
                }
            }
        }

        saveToFile(gp.getName(), gp.filename(), gp.toString());
    }

    /**
     * Recursive depth-first delete that stops at the first failure and returns false.
     */
    private boolean deleteTree(final File dir) {
        if(dir.isDirectory()) {
            String[] files = dir.list();
            for(int i = 0; i < files.length; i++) {
                final File temp = new File(dir, files[i]);
                final boolean success = deleteTree(temp);
                if(!success) {
                    return false;
                }    
            }    
        }
        return dir.delete();
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();

        // cqsHome is captured once at init, so a later setCqsHome does not change the ${CQS_HOME}
        // replacement.
        map = new HashMap<>();
        map.put("CQS_HOME", cqsHome);
        
        mapper = new KeywordMapper();
        mapper.setMap(new IKeywordMap() {
			@Override
			public String mapping(String keyword) 
			{
				// An unknown keyword yields null, because HashMap.get returns null for a missing
				// key.
				return map.get(keyword);
			}
        });
        // Keywords are written as ${NAME}; for example, ${CQS_HOME} maps to the cqsHome value.
        mapper.setLeftTag("${");
        mapper.setRightTag("}");
    }

    @Override
    public void shutdown(){
    }


    @Override
    public void saveToFile(String tablename, String filename, String filestring) throws IOException 
	{
        // try-with-resources closes the writer even if the write fails; any existing file is
        // overwritten.
        try (FileWriter fw = new FileWriter(resolveUnder(resolveUnder(new File(workDir), tablename), filename))) {
            fw.write(filestring);
            fw.flush();
        }
	}

    /**
     * Rejects any name whose canonical path is not strictly below the canonical base; the trailing
     * separator keeps /w2 from matching /w.
     */
    private static File resolveUnder(File base, String name) throws IOException
    {
        File f = new File(base, name);
        String basePath = base.getCanonicalPath();
        if (!f.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Path is outside of " + basePath + ": " + name);
        }
        return f;
    }


	//For QueryServerGlobalProcessorBuilder, it has the cqsHome property to be available in the Studio.
	public void setCqsHome(String cqsHome) {this.cqsHome = cqsHome;}
	public String getCqsHome() {return cqsHome;}

	//For QueryServerGlobalProcessorBuilder, the cqsHome is editable at StreamBaseStudio time.
    public boolean shouldEnableCqsHome() {
        return true;
    }

    
}
