/*
 * Makes sure the profile output directory exists each time a tuple arrives, then passes the tuple
 * on unchanged. The path comes from the liveview.lvmonitor.profile.path system property, or else
 * from liveview.project.out (default ".") with /lv-profile appended, so with neither set it is
 * ./lv-profile. Failures are only logged and the tuple is forwarded regardless.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;

import org.slf4j.Logger;

/** 
 * Simple Mkdir operator to make the profile output directory.
 *
 */
public class MkDir extends Operator implements Parameterizable {

	public final static long serialVersionUID = 1446032891945L;
    private Logger logger;
	private int inputPorts = 1;
	private int outputPorts = 1;
	private Schema outputSchema;

	
	public MkDir() {
	    super();
        logger = getLogger();
        
        setPortHints(inputPorts, outputPorts);
        setDisplayName(getClass().getSimpleName());
        setShortDisplayName(getClass().getSimpleName());
    }
	
    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(inputPorts);
        // Output mirrors the input schema because tuples pass through untouched.
        setOutputSchema(0, getInputSchema(0));
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {

    	String projectOut = Util.getSystemProperty("liveview.project.out", ".");
    	projectOut +="/" + "lv-profile";
    	
    	String profilePath = Util.getSystemProperty("liveview.lvmonitor.profile.path", projectOut);
    	
    	File profileFile = new File (profilePath);
    	// An existing path, even a plain file, is left alone; only a warning marks the
    	// non-directory case.
    	if(profileFile.exists()) {
    		if (!profileFile.isDirectory()) {
    			logger.warn(Msg.format("Profile directory path is not a directory: {0}",
    					                   profilePath));
    		}
    		
    		sendOutput(0, tuple);
    		return;
    	}
    	
    	try {
    		// mkdirs also returns false when the directory already exists, so isDirectory is
    		// checked before warning, covering a directory that appeared after the exists check.
    		if (!profileFile.mkdirs() && !profileFile.isDirectory()) {
    			logger.warn(Msg.format("Problem creating profile directory: {0}",
    					                   profilePath));
    		}
    	} catch (Throwable t) {
    		// Runtime errors such as a denied permission are logged and the tuple still goes out.
    		logger.warn("Problem creating profile directory", t);
    	}
    	sendOutput(0, tuple);
    }

	@Override
	public void init() throws StreamBaseException {
		super.init();
		outputSchema = getRuntimeOutputSchema(0);
	}
	
	public void shutdown() {

	}

	
}
