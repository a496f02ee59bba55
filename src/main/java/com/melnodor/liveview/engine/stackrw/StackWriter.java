package com.melnodor.liveview.engine.stackrw;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Output adapter which converts tuples to Stacks
 */
@SuppressWarnings("serial")
public class StackWriter extends OutputAdapter implements Parameterizable, StackFileWriter.FlushNotification {
	
	/** Generated serial version ID. */
	public static final long serialVersionUID = 1312466934011L;
	
	private Logger logger = null;
	
	/** Number of input ports. */
	private static final int INPUT_PORT_COUNT = 1;
	
	/** Number of output ports. */
    private static final int OUTPUT_PORT_COUNT = 1;
    
    /** SBPropertyDescriptor: filename to write to. */
    private String filename;
    
    /** SBPropertyDescriptor: flush interval. */
	private int flushInterval;
	
	/** SBPropertyDescriptor: page size in kilobytes */
	private int pageSizeKB;
	
	/** Flag to use the fully qualified name of the adapter as the base for the filename*/
	private boolean useGeneratedFileNames = false;
    
    /** Display name of this adapter. */
    private String displayName = "Binary Stack Writer";
    
    /*
     * StackStreamer fields:
     */
	private StackFileWriter writer;
    
    /** Constructor. */
    public StackWriter() {
        // Fetched in the constructor so init, shutdown and tupleFlushed can all use it.
        this.logger = this.getLogger();
        setPortHints(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
        this.setDisplayName(displayName);
        this.setShortDisplayName(this.getClass().getSimpleName());
        this.setFilename("");
        this.setFlushInterval(0);
        this.setUseGeneratedFilenames(false);
    }
    
    /** {@inheritDoc} */
    public PortCounts getPortCounts() {
        return new PortCounts(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
    }
    
    /** {@inheritDoc} **/
    public void typecheck() throws TypecheckException {
    	// Zero is accepted and leaves the writer's own flush setting, since init applies only
    	// positive intervals.
    	if(this.getFlushInterval() < 0) {
    		throw new PropertyTypecheckException(this, "flushInterval", "Flush interval must be greater then zero");
    	}
    	if(Util.isEmpty(this.getFilename())) {
    		throw new PropertyTypecheckException(this, "filename", "You must supply a path name");
    	}
    	if(this.getPageSizeKB() <= 0) {
    		throw new PropertyTypecheckException(this, "pageSizeKB", "Page size must be larger then zero");
    	}
        // Output 0 mirrors the input schema because flushed tuples are forwarded unchanged.
        setOutputSchema(0, getInputSchema(0));
    }
    
	@Override
	public void init() throws StreamBaseException {
		super.init();
		
		// setup the filename for the streamer
		if(this.getUseGeneratedFilenames()){
			String fQPath = this.getFullyQualifiedName();
			logger.debug(Msg.format("The Fully Qualified path is: {0}", new Object[]{fQPath}));
			
			String fullPath = getFilename();
			// find the last filename component
			int slash = fullPath.lastIndexOf('/');
			int bslash = fullPath.lastIndexOf('\\');
			int lastComp = 0;
			if(slash != -1){
				lastComp = slash;
			}else if(bslash != -1){
				lastComp = bslash;
			}
			fullPath = fullPath + fullPath.substring(lastComp, fullPath.length());
			// parse off the beginning root of the application
			if(fQPath.lastIndexOf(":") != -1){
				fQPath = fQPath.substring(fQPath.lastIndexOf(":")+1);
				if(fQPath.indexOf(".") != -1){
					fQPath = fQPath.substring(0, fQPath.indexOf("."));
				}
			}else if(fQPath.lastIndexOf(".") != -1){
				// don't use current base class name
				fQPath = fQPath.substring(0, fQPath.lastIndexOf("."));
				if(fQPath.lastIndexOf(".") != -1){
					fQPath = "_"+fQPath.substring(fQPath.lastIndexOf(".")+1, fQPath.length());
				}
			}
            fQPath = fQPath + ".db";
			setFilename(fullPath + fQPath);
			logger.debug(Msg.format("The DB file path is: {0}", new Object[]{getFilename()}));
		}
		// stream to a file in a separate thread
		try {
			// The page size is passed in bytes: 64 KB gives 65536. This is int arithmetic, so
			// values above 2097151 KB overflow.
			writer = new StackFileWriter(filename, getInputSchema(0), pageSizeKB * 1024, this);
			if(flushInterval > 0)
				writer.setFlushInterval(flushInterval);
		} catch (IOException e) {
			throw new StreamBaseException("Problem while creating StackFileWriter", e);
		}
	}
    
    @Override
    public void shutdown(){
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared after closing so size reports 0.
        writer = null;
    }

    public int size() {
        if (writer != null) {
            return writer.size();
        } else {
            return 0;
        }
    }
    
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
       	// Only port 0 exists; any other index is reported as an error.
       	if(inputPort == 0) {
			writer.submitTuple(tuple);
		} else {
			throw new StreamBaseException("Unexpected message on input port " + inputPort);
		}
	}

    @Override
    public void tupleFlushed(Tuple tuple) {
        if(tuple != null){
            try {
                sendOutput(0, tuple);
            } catch (StreamBaseException e) {
                logger.warn(String.format("Error sending flushed tuple: %s", e.getMessage()), e);
            }
        }
    }

    
    /**
     * Sets the filename that is used as a reference for creating stacks
     * 
     * @param filename The filename
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * @return Returns the filename in which stacks are stored
     */
    public String getFilename() {
        return filename;
    }
    
    /**
     * Sets the flush interval of the writer.
     * 
     * @param flushInterval The flush interval
     */
    public void setFlushInterval(int flushInterval) {
        this.flushInterval = flushInterval;
    }
    
    /**
     * @return Returns the flush interval set in the adapter's properties
     */
    public int getFlushInterval() {
        return flushInterval;
    }
    
    public void setPageSizeKB(int pageSizeKB) {
		this.pageSizeKB = pageSizeKB;
	}

	public int getPageSizeKB() {
		return pageSizeKB;
	}
	
	/**
     * Determines whether the fully qualified name path should be used to generate filenames to write to
     * 
     * @param b <code>true</code> or <code>false</code> depending on whether you want to reference 
     * the filename by the fully qualified path
     */
    public void setUseGeneratedFilenames(boolean b) {
        this.useGeneratedFileNames = b;
    }
    
    /**
     * @return <code>true</code> or <code>false</code> depending on whether you want to reference 
     * the filename by the fully qualified path
     */
    public boolean getUseGeneratedFilenames() {
        return this.useGeneratedFileNames;
    }
    
    /**
     * @return This method returns <code>true</code> so that field <code>filename</code> is enabled for editing
     * using the fully qualified filename as a generated filename to store stacks in.
     */
    public boolean shouldEnableFilename() {
        // Always true, so the filename stays editable whether or not generated names are used.
        return true;
    }
    
}
