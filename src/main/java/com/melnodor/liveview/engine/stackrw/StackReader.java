package com.melnodor.liveview.engine.stackrw;

import com.gs.collections.impl.set.mutable.UnifiedSet;
import com.gs.collections.impl.set.mutable.primitive.LongHashSet;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.client.ClientProperties;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input adapter that streams tuples from binary stack files to output port 0. It can de-duplicate
 * rows by a key field and limit them by a sequence field. With the control port on, each control
 * tuple queues a file to read. With the event port on, Open and Close events go to port 1 around
 * every file read.
 */
@SuppressWarnings("serial")
public class StackReader extends InputAdapter implements Parameterizable, Runnable {

	private static final long serialVersionUID = 836714145839418999L;
	
	private Operator.LogLevel logLevel = Operator.LogLevel.INFO;

	/** Streaming Stack file reader instance */
	private StackFileReader reader = null;
	
	private Logger logger = null;
	
	// file names queued by the control input port
	private final LinkedBlockingQueue<String> fileList = new LinkedBlockingQueue<String>();
	
	/**
	 * Output schema for events
	 */
	private Schema eventOutputSchema = null;
	
	/**
	 * Event output port index
	 */
	private static final int EVENT_OUTPUT_PORT = 1;
	
	/**
	 * Event output type field name
	 */
	private static final String EVENT_OUTPUT_TYPE_FIELD_NAME = "Type";
	
	/**
	 * Event output object field name
	 */
	private static final String EVENT_OUTPUT_OBJECT_FIELD_NAME = "Object";
	
	/**
	 * Event output action field name
	 */
	private static final String EVENT_OUTPUT_ACTION_FIELD_NAME = "Action";
	
	/**
	 * Event output status field name
	 */
	private static final String EVENT_OUTPUT_STATUS_FIELD_NAME = "Status";
	
	/**
	 * Event output info field name
	 */
	private static final String EVENT_OUTPUT_INFO_FIELD_NAME = "Info";
	
	public int getEventOutputPort(){
		return EVENT_OUTPUT_PORT;
	}
    public static final String ADAPTER_SHORT_NAME = "Stack File Reader";
    public static final String ADAPTER_NAME = "StreamBase Binary Stack File Reader Input Adapter";

	/**
	 * Type part of an event ("Type" column) when a file is opened
	 */
	public static final String EVENT_TYPE_OPEN = "Open";
	
	/**
	 * Type part of an event ("Type" column) when a file is closed
	 */
	public static final String EVENT_TYPE_CLOSE = "Close";
	
	private String adapterPrefix = null;
	
    private String _fileName;
    private int _period;
    private boolean _startControlPort;
    private boolean _startEventPort;
    private Schema _schema;
    
    /*
     * De-duping fields:
     */
    private String _keyField;
	/** de-dup only on this field if != null */
    private Schema.Field _keyFieldRef;
    private String _seqField;
	/** for de-dupping on read restart and replay */
    private Schema.Field _seqFieldRef;
	/** set to restart seq. no. on re-read */
    private volatile long _replayStartingAt = Long.MAX_VALUE;
    /**
     * Created in init only when a key field is set, and never cleared. A key seen in an earlier
     * file or an earlier read is therefore skipped on every later read.
     */
    private LongHashSet _longKeySet;
    private UnifiedSet<String> _stringKeySet;
    
    public StackReader() {
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setFileName("");
        setKeyField("");
        setPeriod(0);
        setStartControlPort(false);
        setStartEventPort(false);
        // Hint for zero inputs and one output; typecheck replaces it once the port properties are
        // known.
        setPortHints(0, EVENT_OUTPUT_PORT);
    }

    public void run(){
    	
    	// Without the control port the configured file is read once and the thread ends. With it,
    	// the 50 ms poll lets shouldRun be rechecked while no file is queued.
    	while (shouldRun()) {
    		if (!getStartControlPort()) {
    			readFileSend(_fileName);
    			break;
    		} else {
    			String pathName = null;
    			try {
    				pathName = fileList.poll(50, TimeUnit.MILLISECONDS);
    			} catch (InterruptedException e1) {
    				if (!shouldRun())
    					return;
    				warn("problem trying to get file name to read");
    			}
    			if (pathName != null) {
    				readFileSend(pathName);
    			}
    		}
    	}
        
    }
    /**
     * Reports the current reader's size, or 0 before any file has been opened.
     */
    public int size() {
        if (reader != null) {
            return reader.size();
        } else {
            return 0;
        }
    }

    /**
     * Reads one file. Open is sent before the file is opened and Close after the try block, so
     * both events go out even when opening fails or the schema differs. Close carries the number
     * of rows actually sent.
     */
    private void readFileSend(String pathName){

    	debug("opening binary stack file: "+pathName);
    	
    	int rowCount = 0;
    	long startTime = System.currentTimeMillis();
    	
    	try {
    		// Send event start reading
    		sendEventTuple(EVENT_TYPE_OPEN, pathName, null, 0, null);
    		
    		reader = new StackFileReader(pathName);
    		
    		// schema check
            Schema fileSchema = reader.getSchema();
    		// Field types must match the output schema. A mismatch is logged and ends this file
    		// before any row is sent.
    		if (!_schema.sameFieldTypes(fileSchema)) {
            	this.logger.warn(Msg.format("{0}: Schema mismatch: file: {1}, fileSchema: {2}, outputSchema: {3}",
            			new Object[]{getName(),
            			pathName, 
            			fileSchema.toHumanString(), 
            			_schema.toHumanString()}));

            	throw new StreamBaseException(MessageFormat.format(
            			"Operator {0}: schema in input file is not equivalent to the output stream schema in file: {1}", 
            			getName(),
            			pathName));
            }
            
            // start up the thread
    		reader.setRuntimeSchema(_schema);
    		reader.start();
    		
    		// Decided once per file from the file schema at the key field's index; any key that is
    		// not a string is read as a long.
    		boolean keyIsString = _keyFieldRef != null && fileSchema.getField(_keyFieldRef.getIndex()).getDataType() == DataType.STRING;
    		//read tuples from file
    		Tuple tuple;
	        while (true) {
	        	if (!shouldRun()) {
	        		notice("run interrupted after " + rowCount + " lines in file " + pathName);
	        		break;
	        	}
	        	tuple = null;
	        	try {
	        		// An exception here is logged as an error and ends the file.
	        		tuple = reader.readTuple();
	        	}catch(Exception e){
	        		logError("Error while reading tuple after " + rowCount + " lines in file " + pathName, e);
	        		break;
	        	}
	            if (tuple == null) {
	                debug("EOF reached after " + rowCount + " lines in file " + pathName);
	                break; // no more data
	            }

	            // Only records with a non-null sequence value at or below _replayStartingAt are
	            // sent.
	            if (_seqFieldRef != null && (tuple.isNull(_seqFieldRef) || tuple.getLong(_seqFieldRef) > _replayStartingAt)) 
	            	continue; // skip this record (restart)
	            
	            if (_keyFieldRef != null) {
 	            	if (keyIsString){
	            		String id = tuple.getString(_keyFieldRef);
		                if (!_stringKeySet.add(id)) continue; // skip this record (replicate)
	            	} else {
	            		long id = tuple.getLong(_keyFieldRef);
		                if (!_longKeySet.add(id)) continue; // skip this record (replicate)
	            	}
	            }
	            
	            // A failed send is logged and skipped; it is not counted and does not wait the
	            // period.
	            try {
					sendOutput(0, tuple);
	            } catch (StreamBaseException sbe) {
	            	logError("Error while sending output from StackReader",sbe);
	            	continue;
	            }
	            rowCount++;
	            // Pause between sent rows. An interrupt only cuts the pause short, and shouldRun
	            // is checked on the next pass.
	            if (_period != 0) {
	                try {
	                    Thread.sleep(_period);
	                } catch (InterruptedException e) {}
	            }
	        }
    	} catch (IOException e) {
            logError("IO Exception while reading:", e);
        } catch (StreamBaseException e) {
        	logError("StreamBaseException while reading:",e);
        } finally {
        	try {
        		if(reader != null) {
        			reader.close();
        		}
        	}
        	catch (IOException e){}
        }
    	
    	long duration = System.currentTimeMillis()-startTime;
    	// Rows per millisecond scaled to per second: 5000 rows in 2000 ms gives 2.5, reported as
    	// 2500 TPS. A zero duration reports 0.
    	double TPSM = duration == 0L ? 0.0 : ((double)rowCount)/duration;
    	long TPS = Math.round(TPSM*1000.0);
    	
    	notice(Msg.format("Read {0} rows at {1} TPS from {2}", new Object[]{rowCount, TPS, pathName}));
    	
    	// Send event close reading file
        sendEventTuple(EVENT_TYPE_CLOSE, pathName, null, rowCount, null);
                
    }


    private void logError(String msg, Exception e) {
        getLogger().error(msg,e);
    }
    
 
    /**
     * Field 0 is the file name and field 1 the replay sequence limit. A null or empty name, or a
     * missing field, queues the configured file again.
     */
    public void processTuple(int inputPort, Tuple tuple){
    	Schema.Field fileNameField=null;
        try {
        	Schema s = tuple.getSchema();
        	fileNameField = s.getField(0);
        	String newFileName = null;
        	if(fileNameField != null)
        		newFileName = tuple.getString(fileNameField);
        	
        	if (newFileName != null && newFileName.length()>0){
        		debug("New file to read " + newFileName);
    			fileList.add(newFileName);
    		}else if(_fileName != null){
    			// read old file again
    			fileList.add(_fileName);
    		}
        	
        	// set the value of replay seq. number
        	Schema.Field replayStartingAt = s.getField(1);
        	if (!tuple.isNull(replayStartingAt)) {
        		_replayStartingAt = tuple.getLong(replayStartingAt);
        	} else {
        		_replayStartingAt = Long.MAX_VALUE;
        	}
        } catch (TupleException e) {
			if (_fileName != null)fileList.add(_fileName);
			else warn("problem " + e + " when trying to get fileName from start stream");
        } catch (Exception e){
        	warn("problem "+e+" when getting fileName from startControl input tuple");
        }
    }

    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:  return this.getClass().getResource("binary_file_24x24.png");  
            case PALETTE_ICON_LARGE:   return this.getClass().getResource("binary_file_32x32.png");  
            case PALETTE_ICON_SMALL:   return this.getClass().getResource("binary_file_16x16.png");  
            default:                        return null;  
        }             
    }

    public void typecheck() throws TypecheckException  {
        // A file name is needed only when no control port will supply names.
        if (getFileName().equals("")  && !getStartControlPort()) {
            throw new Operator.PropertyTypecheckException(this, StackReaderBeanInfo.FILE_NAME_PROPERTY_NAME, "File Name property must be specified");
        }
        if (getSchema().fields().size() < 1) {
            throw new Operator.PropertyTypecheckException(this, StackReaderBeanInfo.SCHEMA_PROPERTY_NAME, "Schema must contain at least 1 field");
        }
        
        if (!Util.isEmpty(getKeyField())) {
        	try {
        		// Resolved here so init can tell whether the de-dup sets are needed.
        		_keyFieldRef = getSchema().getField(getKeyField());
        	} catch (TupleException e) {
                throw new Operator.PropertyTypecheckException(this, 
                		StackReaderBeanInfo.KEY_FIELD_PROPERTY_NAME, 
                		"Key field must be present in schema");
        	}
        	if (_keyFieldRef.getDataType() != DataType.LONG && _keyFieldRef.getDataType() != DataType.STRING)
                throw new Operator.PropertyTypecheckException(this, StackReaderBeanInfo.KEY_FIELD_PROPERTY_NAME, "Key field must be a long or a string");
        }

        if (!Util.isEmpty(getSeqField())) {
        	try {
        		_seqFieldRef = getSchema().getField(getSeqField());
        	} catch (TupleException e) {
                throw new Operator.PropertyTypecheckException(this, 
                		StackReaderBeanInfo.KEY_FIELD_PROPERTY_NAME, 
                		"Sequence field must be present in schema");
        	}
        	
        	if (_seqFieldRef.getDataType() != DataType.LONG)
                throw new Operator.PropertyTypecheckException(this, StackReaderBeanInfo.KEY_FIELD_PROPERTY_NAME, "Sequence field must be a long");
        }
        
        if (getPeriod() < 0) {
            throw new Operator.PropertyTypecheckException(this, StackReaderBeanInfo.PERIOD_PROPERTY_NAME, "Period property must be non-negative");
        }
        
        // Input 0 exists only with the control port; output 1 carries events only with the event
        // port. getPortCounts must return the same counts.
        requireInputPortCount(getStartControlPort() ? 1 : 0);
        setPortHints(getStartControlPort() ? 1 : 0, getStartEventPort() ? 2 : 1);
        setOutputSchema(0, _schema);
        if(getStartEventPort()) {
        	eventOutputSchema = setOutputSchema(getEventOutputPort(), createEventOutputSchema());
        }
    }
    
    @Override
    public void init() throws StreamBaseException {
    	// Set first, because sendEventTuple and the logging helpers use this logger.
    	this.logger = getLogger(getLogLevel());
    	
    	if (_keyFieldRef != null) {
    		_stringKeySet = new UnifiedSet<String>();
    		_longKeySet = new LongHashSet();
    	}
    	
        super.init();
        registerRunnable(this, true);
        // From here on _schema is the typechecked output schema, which readFileSend compares each
        // file against.
        _schema = getOutputSchema(0);
        if(getStartEventPort()) {
        	eventOutputSchema = getOutputSchema(getEventOutputPort());
        }
    }
    
    public Logger getLogger(LogLevel logLevel){
    	Logger logger = LoggerFactory.getLogger(this.getName());
    	
    	// The global level is clamped: values below -2 become -2 and values above 3 become 3. It
    	// is then mapped as -2 to 1, -1 to 2, 0 to 3, 1 and 2 to 4, and 3 to 5.
    	int l = ClientProperties.Logging.LOG_LEVEL;
    	if(l < -2)
    		l = -2;
    	else if(l > 3)
    		l = 3;
    	
    	int level = 0;
		switch(l){
		case -2:
		    level = 1;
		break;
		case -1:
		    level = 2;
		break;
		case 0:
		    level = 3;
		break;
		case 1:
		    level = 4;
		break;
		case 2:
		    level = 4;
		break;
		case 3:
		    level = 5;
		break;
		}
		
		try {
			// The adapter's own level is applied only when the mapped global number is below the
			// configured level's ordinal; otherwise the logger keeps its current level.
			if (level < logLevel.ordinal()){
			    setLogLevel(logger, logLevel);
			}
        } catch (StreamBaseException e) {
        	logger.warn(String.format("Could not set the log level to %s, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.", logLevel));
        }
    	
    	return logger;
    }
    
    /**
     * Creates an Event output schema
     * @return Event output schema
     */
    private static Schema createEventOutputSchema() {
        // Field order must match the index order used in sendEventTuple.
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();

        // event IDs
        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_TYPE_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_OBJECT_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_ACTION_FIELD_NAME));
        
        // status and info
        fields.add(Schema.createField(DataType.INT, EVENT_OUTPUT_STATUS_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_INFO_FIELD_NAME));
        
        
        return new Schema("EventOutputSchema", fields);
	}
    
	/**
	 * Creates and sends tuple into the event output port
	 * @param type Type
	 * @param object Object (file)
	 * @param action Action
	 * @param status Status (integer)
	 * @param info Info
	 */
	public void sendEventTuple(String type, String object, String action, Integer status, String info) {
		// Does nothing unless the event port is configured; only then is eventOutputSchema set.
		if (!getStartEventPort()) return;
		
		Tuple t = eventOutputSchema.createTuple();
		try {
			t.clear();
			
			int fieldIndex = 0;
			// type, object, action
			t.setString(fieldIndex++, type);
			t.setString(fieldIndex++, object);
			t.setString(fieldIndex++, action);
			// status
			if( status != null ) {
				t.setInt(fieldIndex, status);
			}
			// A null status leaves the field null after clear, but the index still advances so
			// info lands in field 4.
			fieldIndex++;
			// info
			t.setString(fieldIndex++, info);
			
			try {
				sendOutput(getEventOutputPort(), t);
			} catch (Exception e) {
				logger.error(MessageFormat.format("Error sending event tuple downstream: {0}", e), e);
			}
		} 
		catch (Exception e) {
			logger.error(MessageFormat.format("Error creating event tuple, {0}", e), e);
		}
	}
    
	/**
	 * Gets the prefix for the adapter (this adapter) when putting logging text
	 * @return logging prefix
	 */
	public String getAdapterPrefix() {
		// Built once; a later name change is not reflected.
		if( adapterPrefix == null ) {
			String instance = getName();
			adapterPrefix = ADAPTER_SHORT_NAME + (instance == null ? "" : "(" + instance + ")") + ": ";
		}
		
		return adapterPrefix;
	}
  
	/**
	 * Logs a notice message
	 * @param message A message to log
	 */
	public void notice(String message){
		logger.info(message);
	}
	
	public void warn(String message){
		logger.warn(message);
	}
	
	public void debug(String message){
		logger.debug(message);
	}


    /**
     * Gets the filename set in this operator's property.
     * 
     * @return The filename property.
     */
    public String getFileName() {
        return _fileName;
    }

    /**
     * Sets the filename of this operator.
     * Should be called before typecheck.
     * 
     * Note that this is the name part of the filename, not including any
     * directory part.
	 * SBExtend property set operation (named property FileName)
     */
    public void setFileName(String fileName) {
        _fileName = fileName;
    }

    /**
     * Get the period set in this operator's properties
     * @return The period in milliseconds
     */
    public int getPeriod() {
        return _period;
    }
    
    /**
     * Sets the period
	 * SBExtend property set operation (named property Period)
     */
    public void setPeriod(int period) {
        _period = period;
    }
    
    /**
     * Gets the startControlPort boolean from this operator's properties.
     * @return Whether the control port is enabled
     */
    public boolean getStartControlPort(){
        return _startControlPort;
    }
    
    /**
     * Sets whether the control port should be started.
     */
    public void setStartControlPort(boolean startControlPort){
        _startControlPort = startControlPort;
    }

    /**
     * Sets whether the event port should be started
	 * SBExtend property set operation (named property StartEventPort)
     */
    public void setStartEventPort(boolean startEventPort) {
		_startEventPort = startEventPort;
	}

    /**
     * Gets whether event port is available
     * @return Whether the event port is enabled
     */
	public boolean getStartEventPort(){
		return _startEventPort;
	}
	
	public LogLevel getLogLevel() {
		return this.logLevel;
	}

	/**
	 * SBExtend property set operation (named property logLevel)
	 * @param level
	 */
	public void setLogLevel(LogLevel level) {
		this.logLevel  = level;
	}
	
    /**
     * Gets a count of input and output ports based on whether control port is enabled
     * @return Port count
     */
    public PortCounts getPortCounts()throws TypecheckException{
        return new PortCounts(_startControlPort ? 1 : 0, _startEventPort ? 2 : 1);
    }
    /**
     * Returns the schema set in this operator's properties.
     * 
     * @return	The schema property.
     */
    public Schema getSchema() {
        return _schema;
    }
    
    /**
     * Sets the schema to use to read the binary file.
	 * SBExtend property set operation (named property Schema)
     */
    public void setSchema(Schema schema) {
        _schema = schema;
    }
    public String getKeyField() {
        return _keyField;
    }
    public void setKeyField(String keyField) {
        _keyField = keyField;
    }
    public String getSeqField() {
		return _seqField;
	}
	public void setSeqField(String seqField) {
		_seqField = seqField;
	}

}
