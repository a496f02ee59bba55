package com.melnodor.liveview.engine.pacedreader;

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
import com.melnodor.sb.util.SBBinaryInputStream;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A simple input adapter which reads a binary file and sends it into a stream
 * using a background thread to pace the rate of events sent.
 * 
 * The 'Rate' parameter (records per second limit) is enforced by periodically
 * comparing the number of records sent with the number expected for the elapsed
 * time, and sleeping when ahead.
 * </p>
 * 
 */
public class PacedBinaryReader extends InputAdapter implements Runnable, Parameterizable {

	/**
     * Serialization ID
     */
    private static final long serialVersionUID = 291121467889579657L;

    /**
	 * Index of the event output port
	 */
	public int getEventOutputPort() { return EVENT_OUTPUT_PORT; }


	private String _fileName;
	   
    private int _rate;
    
    private boolean _startControlPort;
    
    private boolean _startEventPort;
    
    private Operator.LogLevel logLevel = Operator.LogLevel.INFO;
    
    private Logger logger = null;   // initialized in init()

    // List of file names to be read into the data stream
    private final ConcurrentLinkedQueue<String> fileList = new ConcurrentLinkedQueue<String>();

    // Schema for the event output port.
	private Schema eventOutputSchema = null;

	// Constants for the event output port.
	private static final int EVENT_OUTPUT_PORT = 1;
	private static final String EVENT_OUTPUT_TYPE_FIELD_NAME = "Type";
	private static final String EVENT_OUTPUT_OBJECT_FIELD_NAME = "Object";
	private static final String EVENT_OUTPUT_ACTION_FIELD_NAME = "Action";
	private static final String EVENT_OUTPUT_STATUS_FIELD_NAME = "Status";
	private static final String EVENT_OUTPUT_INFO_FIELD_NAME = "Info";

	public static final String ADAPTER_SHORT_NAME = "Paced Binary File Reader";
	public static final String ADAPTER_NAME = "Paced Binary File Reader Input Adapter";
	/** Event Type fields */
	public static final String EVENT_TYPE_OPEN = "Open";
	public static final String EVENT_TYPE_CLOSE = "Close";

	private static final long THOUSAND = 1000;
	private static final long MILLION = THOUSAND * THOUSAND;
	/**
	 * A deficit larger than this is written off into fallenBehind and logged, rather than being
	 * made up in a burst.
	 */
	private static final long FALL_BEHIND_THRESHOLD = THOUSAND*10;	// if we are more than 10,000 records behind then log a warning

	private String adapterPrefix = null;

	private Schema _schema;

	/**
	 * Just initialize some display names and defaults.
	 */
	public PacedBinaryReader() {
		super();
		setShortDisplayName(ADAPTER_SHORT_NAME);
		setDisplayName(ADAPTER_NAME);
		
		
		this.setFileName("");
		this.setRate(0);
		this.setStartControlPort(false);
		this.setStartEventPort(false);
		// These defaults match no control port and no event port, as getPortCounts reports for the
		// initial flags.
		this.setPortHints(0,1);
	}


	/**
	 * Process a list of files indicated on the control input port indefinitely.
	 * Only process a single file if no control port is provided
	 */
	@Override
	public void run() {
		// Without a control port, the configured file is read once and the thread ends. With one,
		// file names are taken from the queue until shutdown, polling every 50 ms when it is
		// empty.
		while (this.shouldRun()) {
			if (!this.getStartControlPort()) {
				this.readFileSend(this._fileName);
				// we do nothing, just leave
				break;
			}
			String pathName = null;
			try {
				pathName = fileList.poll();
				if (pathName == null) {
					Thread.sleep(50L);
				}
			} catch (InterruptedException e) {
				// if this thread is no longer supposed to run (!shouldRun())
				// then we can just return and wrap up this Runnable.
				// Otherwise ignore the interruption and keep processing.
				if (!this.shouldRun()) {
					return;
				} else {
					warn("problem trying to get file name to read");
				}
			}
			if (pathName != null) {
				this.readFileSend(pathName);
			}
		}
	}

	private void readFileSend(String pathName) {
		debug("opening binary file: " + pathName);
		SBBinaryInputStream sbBin = null;
		long rowCount = 0;
		long fallenBehind = 0;
		long startTime;
		// startTime is only read when pacing, so the clock is sampled only when Rate is positive.
		if (this._rate > 0) {
			startTime = System.nanoTime();
		}
		else {
			startTime = 0;
		}
		try {
			// send open message to event port
			this.sendEventTuple(
					EVENT_TYPE_OPEN,	//event type
					pathName,	//event object
					null,	//event action
					0,	//event status
					null);	//event info
			sbBin = new SBBinaryInputStream(pathName);
			Schema fileSchema = sbBin.getSchema();
			Schema outputStreamSchema = this.getOutputSchema(0);
			// Fields are compared by type only, so field names in the file may differ from the
			// configured schema.
			if (!outputStreamSchema.sameFieldTypes(fileSchema)) {
				throw new StreamBaseException(MessageFormat.format(
					"Operator {0}: schema in input file is not equivalent to the output stream schema in file: {1}",
					 this.getName(), pathName));
			}
			while (true) {
				if (this.shouldRun() == false) {
					this.notice("run interrupted after " + rowCount + " lines in file "  + pathName);
					break;
				}
				Tuple tuple;
				try {
					tuple = sbBin.readReadonlyTuple();
				} catch (IOException e) {
					this.getLogger().error("Error", e);
					break;
				} catch (StreamBaseException e) {
					this.getLogger().error("Error", e);
					break;
				}
				if (tuple == null) {
					// reached end of file
					this.debug("EOF reached after " + rowCount + " lines in file "  + pathName);
					break;
				} else {
					try {
						this.sendOutput(0, tuple);
					}
					catch (StreamBaseException sbe) {
						this.getLogger().error("Error", sbe);
						// A tuple that fails to send is not counted, so pacing and the Close row
						// count reflect only tuples that were sent.
						continue;
					}
					rowCount++;
					// check the rate limit every tenth of the Rate limit number of rows (at least every row)
					if (this._rate > 0 && rowCount % Math.max(1, this._rate/10) == 0) {
						// we are trying to maintain a particular rate
						// it is more expensive to check the timer than to count rows so we only check
						// when we know we are overdoing it
						long now = System.nanoTime();
						// Integer division truncates, so up to 1 ms of elapsed time is dropped at
						// each check.
						long elapsedMS = (now - startTime) / (MILLION); //$ns -> ms
						long expectCount = (elapsedMS * this._rate) / (THOUSAND); // ((ms * count/sec) / (ms/sec)) = count
						// fallenBehind moves the baseline forward past earlier write-offs, so the
						// reader resumes the configured rate instead of racing to catch up.
						long amountAhead = rowCount + fallenBehind - expectCount; // how far ahead (positive) or behind(negative) are we
						if (this.logger.isDebugEnabled()) {
							this.logger.debug(MessageFormat.format(
									"Elapsed: {0}ms, Rate: {1}, ExpectedCount: {2}, rowCount: {3}, fallenBehind: {4}, amountAhead: {5}",  //$NON-NLS
									elapsedMS,
									this._rate,
									expectCount,
									rowCount,
									fallenBehind,
									amountAhead
									));
						}
						if (amountAhead > 0) {
							// we are too far ahead
							try {
								// The sleep lasts as long as the surplus takes at the target rate.
								// For example, Rate 1000 with 100 rows ahead gives 100*1000/1000 =
								// 100 ms.
								long sleepMilli = (amountAhead * THOUSAND) / this._rate;
								if (this.logger.isDebugEnabled()) {
									this.logger.debug(MessageFormat.format("Sleeping {0}ms", //$NON-NLS
											sleepMilli
											));
								}
								Thread.sleep(sleepMilli);
							} catch (InterruptedException e) {
								// no worries - it is time to check again now
							}
						}
						else {
							// we are on track, keep going
							// but record if we have really fallen way behind
							if (-1*amountAhead > FALL_BEHIND_THRESHOLD) {
								// The deficit accumulates, so the warning reports the total
								// written off for this file, and it fires again only when another
								// gap beyond the threshold opens.
								fallenBehind += -1*amountAhead;
								this.logger.warn(MessageFormat.format("Reader {0} has fallen behind by {1} messages",  //$NON-NLS
										this.getName(), fallenBehind
										));
							}
						}					
					}
				}
			}
		} catch (IOException e) {
			this.getLogger().error("Error", e);
		}
		catch (StreamBaseException e) {
			this.getLogger().error("Error", e);
		} finally {
			try {
				if (sbBin != null) {
					sbBin.close();
				}
			} catch (IOException e) {
			}
		}
		// This runs after the finally block, so every read that ends normally or with a caught
		// IOException or StreamBaseException sends Close. Status carries the row count narrowed to
		// int.
		this.sendEventTuple(EVENT_TYPE_CLOSE, pathName, null, (int) rowCount, null);
	}
	
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		Schema.Field fileNameField = null;
		try {
			Schema s = tuple.getSchema();
			// The first field of the control tuple is taken as the file name. A null or empty
			// value re-queues the configured FileName instead.
			fileNameField =  s.getField(0);
			String newFileName = null;
			if (fileNameField != null) {
				newFileName = tuple.getString(fileNameField);
			}
			if (newFileName != null && newFileName.length() > 0) {
				fileList.add(newFileName);
			}
			else if (_fileName != null) {
				fileList.add(_fileName);
			}
		} catch (TupleException e) {
			// When the first field cannot be read as a string, the configured file name is used if
			// one is set. Otherwise the tuple is rejected.
			if (_fileName == null) {
				warn("problem " + e + " when trying to get fileName from start stream");
				throw new StreamBaseException(e);
			}
			else {
				fileList.add(_fileName);
			}
		} catch (Exception e) {
			warn("problem " + e + " when getting fileName from startControl input tuple");
			throw new StreamBaseException(e);
		}
	}

	public URL getIconResource(IconKind iconType) {
		switch (iconType) {
		  case CANVAS_OVERLAY_ICON:
			  return this.getClass().getResource("binary_file_24x24.png");
		  case PALETTE_ICON_LARGE:
			  return this.getClass().getResource("binary_file_32x32.png");
		  case PALETTE_ICON_SMALL:
			  return this.getClass().getResource("binary_file_16x16.png");
		}
		// Any other icon kind has no image.
		return null;
	}


	/**
	 * Typecheck properties and set the output schema.
	 */
	public void typecheck() throws TypecheckException {
        // An empty file name is allowed only when the control port supplies names.
        if (getFileName().equals("") && !this.getStartControlPort()) {
			throw new Operator.PropertyTypecheckException(this, "FileName", "File Name property must be specified");
		} else if (getSchema() == null) {
			throw new Operator.PropertyTypecheckException(this, "Schema", "Schema must be provided.");
		} else if (getSchema().fields().size() < 1) {
			throw new Operator.PropertyTypecheckException(this, "Schema", "Schema must contain at least 1 field");
		} else if (this.getRate() < 0) {
			throw new Operator.PropertyTypecheckException(this, "Rate", "Rate property must be non-negative");
		} else {
			// require zero or one input port, then set the port hints accordingly
			this.requireInputPortCount((this.getStartControlPort())?1:0);
			this.setPortHints((this.getStartControlPort())?1:0, (this.getStartEventPort())?2:1);
			setOutputSchema(0, this.getSchema());
			if (this.getStartEventPort()) {
				// eventOutputSchema stays null without an event port. sendEventTuple returns
				// before using it in that case.
				eventOutputSchema = setOutputSchema(this.getEventOutputPort(), createEventOutputSchema());
			}
			return;
		}
	}

	
    public org.slf4j.Logger getLogger(LogLevel logLevel) {
		org.slf4j.Logger logger = LoggerFactory.getLogger(this.getName());
		// Get the SB log level and also map it to SLF4J log level
		int l = ClientProperties.Logging.LOG_LEVEL;
		// pin to end points if needed
		if (l < -2) {
			l = -2;
		} else if (l > 3) {
			l = 3;
		}
		int level = 0;
		// Maps the global StreamBase log setting onto a level number, after pinning it to the
		// range handled below.
		switch (l) {
			case -2:
				// Disable everything but error
				level = 1;
				break;
			case -1:
				// Disable everything but warnings
				level = 2;
				break;
			case 0:
				// standard logging level.
				level = 3;
				break;
			case 1:
				// Info+
				level = 4;
				break;
			case 2:
				// Debug+
				level = 4;
				break;
			case 3:
				// everything + Trace
				level = 5;
				break;
		}

		// The adapter's own level is applied only when its ordinal exceeds the level derived from
		// the global setting.
		if (level < logLevel.ordinal()) {
			// We need to set Adapter-specific SLF4J level
			try {
				setLogLevel(logger, logLevel);
			} catch (StreamBaseException e) {
				logger.warn(String.format("Could not set the log level to %s, most likely because a logging "
						+ "backend other than the default is being used. Current StreamBase log level will be "
						+ "used instead.", logLevel));
			} 
		}
		return logger;
	}


	/**
	 * Register our Runnable.
	 */
	@Override
	public void init() throws StreamBaseException {
		// The logger must be ready before the runnable is registered, because run and readFileSend
		// log through it.
		logger = this.getLogger(logLevel);
		this.registerRunnable(this, true);
	}

	private static Schema createEventOutputSchema() {
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		// event type
		fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_TYPE_FIELD_NAME));
		// object monitored
		fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_OBJECT_FIELD_NAME));
		// Action
		fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_ACTION_FIELD_NAME));
		// Status
		fields.add(Schema.createField(DataType.INT, EVENT_OUTPUT_STATUS_FIELD_NAME));
		// human-readable information
		fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_INFO_FIELD_NAME));
		
		return new Schema("EventOutputSchema", fields);
	}

	public void sendEventTuple(String type, String object, String action, int rowCount, String info) {
		if (getStartEventPort() == false) {
			return;
		}
		Tuple t = eventOutputSchema.createTuple();
		try {
			// initialize the tuple
			t.clear();
			// set the attributes of the event tuple
			int fieldIndex = 0;
			// Values are set by position, so this order must follow createEventOutputSchema: Type,
			// Object, Action, Status, Info.
			t.setString(fieldIndex++, type);
			t.setString(fieldIndex++, object);
			t.setString(fieldIndex++, action);
			t.setInt(fieldIndex, rowCount);
			fieldIndex++;
			t.setString(fieldIndex++, info);
			try {
				sendOutput(this.getEventOutputPort(), t);
			} catch (Exception e) {
				this.logger.error(
						MessageFormat.format("Error sending event tuple downstream: {0}", e), e); //$NON-NLS
			}
		} catch (Exception e1) {
			this.logger.error(MessageFormat.format("Error creating event tuple, {0}", e1), e1); //$NON-NLS
		}
	}


	public String getAdapterPrefix() {
		// The prefix is built once from the name at first call and cached after that.
		if (adapterPrefix == null) {
			String instance = this.getName();
			adapterPrefix = ADAPTER_SHORT_NAME + (instance == null ? "" : "(" + instance + ")") + ": ";
		}
		return adapterPrefix;
	}

    public void notice(String message) {
    	this.logger.info(message);
    }

    public void warn(String message) {
    	this.logger.warn(message);
    }

    public void debug(String message) {
    	this.logger.debug(message);
    }

	/**
	 * This method gets the FileName property
	 * 
	 * 
	 * @return String 
	 */
	public String getFileName() {
		return _fileName;
	}

	/**
	 * This method sets the FileName property
	 * 
	 * 
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		_fileName = fileName;
	}

	/**
	 * This method gets the Rate property
	 * 
	 * Maximum number of records to produce per second
	 * 
	 * @return int 
	 */
	public int getRate() {
		return _rate;
	}

	/**
	 * This method sets the Rate property
	 * 
	 * Maximum number of records to produce per second
	 * 
	 * @param rate
	 */
	public void setRate(int rate) {
		_rate = rate;
	}

	/**
	 * This method gets the StartControlPort property
	 * 
	 * Whether to have a control input port that (re-)reads the file
	 * 
	 * @return boolean 
	 */
	public boolean getStartControlPort() {
		return _startControlPort;
	}

	/**
	 * This method sets the StartControlPort property
	 * 
	 * Whether to have a control input port that (re-)reads the file
	 * 
	 * @param startControlPort
	 */
	public void setStartControlPort(boolean startControlPort) {
		_startControlPort = startControlPort;
	}

	/**
	 * This method sets the StartEventPort property
	 * 
	 * Whether an event port is provided
	 * 
	 */
	public void setStartEventPort(boolean startEventPort) {
		_startEventPort = startEventPort;
	}
	
	/**
	 * This method gets the StartEventPort property
	 * 
	 * Whether an event port is provided
	 * 
	 */
	public boolean getStartEventPort() {
		return _startEventPort;
	}

	/**
	 * Determine the number of input and output ports based on
	 * whether there is a control port and whether there is an event port
	 * 
	 * @exception TypecheckException 
	 * 
	 * 
	 * @return PortCounts 
	 */
	public PortCounts getPortCounts() throws TypecheckException {
		// The control port is the only input. The event port adds a second output after the data
		// port.
		return new PortCounts(
			  ((_startControlPort)?1:0), 	// input
			  ((_startEventPort)?2:1)); 	// output
	}

	/**
	 * This method gets the Schema property
	 * 
	 * For adapters, the output schema
	 * 
	 * @return Schema 
	 */
	public Schema getSchema() {
		return _schema;
	}

	/**
	 * This method sets the Schema property
	 * 
	 * For adapters, the output schema
	 * 
	 * @param schema
	 */
	public void setSchema(Schema schema) {
		_schema = schema;
	}
}
