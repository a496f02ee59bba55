/*
 * Holds load requests for tables, global processors and embedded publishers and releases them from
 * a background thread once their prerequisites are met. Ports 1–3 copy each request into a queue;
 * port 0 records a loaded name in doneList, port 5 marks a table as ready, port 6 clears both
 * marks, and port 4 enables release. The thread started by init polls one request per pass and
 * emits it only when every listed dependency is in doneList and, for tables, the name is in
 * tablesReadyToLoad; otherwise it requeues it. shutdown stops the loop.
 */
package com.melnodor.liveview.engine;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class TableLoadingRegulator extends Operator implements Parameterizable, Runnable{
	public static final long serialVersionUID = 1307806467513L;

	public static final int INPUT_PORT_TABLE_LOADED = 0;
	public static final int INPUT_PORT_LOAD_TABLE = 1;
	public static final int INPUT_PORT_LOAD_GLOBAL_PROCESSOR = 2;
	public static final int INPUT_PORT_LOAD_EMBEDDED_PUBLISHER = 3;
	public static final int INPUT_PORT_ALL_BUILT = 4;
	public static final int INPUT_PORT_SBAR_COMPLETE = 5;
	public static final int INPUT_PORT_DELETE_TABLE = 6;
	public static final int INPUT_PORT_COUNT = 7;
	public static final int OUTPUT_PORT_COUNT = 3;
	private String displayName = "TableLoadingRegulator";
	/**
	 * Set only by shutdown; run checks it at the top of each pass, so the thread ends after
	 * finishing its current pass.
	 */
	private AtomicBoolean quit = new AtomicBoolean(false);
	/**
	 * Until port 4 sets this, run releases nothing and processTuple queues requests in
	 * initialLoadQueue; afterwards new requests go to postLaunchLoadQueue.
	 */
	private AtomicBoolean allBuilt = new AtomicBoolean(false);
	private ConcurrentLinkedQueue<TuppleWrapper> initialLoadQueue;
	private ConcurrentLinkedQueue<TuppleWrapper> postLaunchLoadQueue;
	/**
	 * Concurrent set because processTuple adds and removes names on the operator's thread while
	 * run reads and removes them on its own thread.
	 */
	private Set<String> tablesReadyToLoad = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private Schema[] schemas;
	/**
	 * Plain HashSet shared by both threads, so every read and write below is wrapped in
	 * synchronized (doneList).
	 */
	private HashSet<String> doneList  = null;
	private Logger logger = getLogger();
	private LogLevel logLevel;

	// Constructor
	public TableLoadingRegulator() {
		this.setLogLevel(LogLevel.INFO);
		this.setPortHints(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
		this.setDisplayName(this.displayName);
		this.setShortDisplayName(this.getClass().getSimpleName());
		this.initialLoadQueue = new ConcurrentLinkedQueue<TuppleWrapper>();
		this.postLaunchLoadQueue = new ConcurrentLinkedQueue<TuppleWrapper>();
	    this.doneList = new HashSet<String>();
	}

	// Typecheck
	@Override
	public PortCounts getPortCounts()
	{
	    return new PortCounts(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
	}

	@Override
	public void typecheck() throws TypecheckException {
		this.requireInputPortCount(INPUT_PORT_COUNT);
		this.schemas = new Schema[INPUT_PORT_COUNT];
		for (int i = 0; i < this.schemas.length; i++) {
			this.schemas[i] = this.getInputSchema(i);
		}
		
		// Each output mirrors the input schema of the request it forwards, and the output index
		// equals the wrapper type (0 table, 1 global processor, 2 embedded publisher).
		this.setOutputSchema(0, this.schemas[1]);  // load table
	    this.setOutputSchema(1, this.schemas[2]); // load global processor
	    this.setOutputSchema(2, this.schemas[3]); // load embedded publisher
	}
	
	// Process each input
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {

		Schema inputSchema = this.schemas[inputPort];
		Schema.Field[] fields = inputSchema.getFields();
		// For ports 1–3 every field is copied into this new tuple, so the queue holds its own
		// tuple rather than the incoming one.
		Tuple out = inputSchema.createTuple();
		// The queue is picked when the request arrives: anything received before port 4 goes to
		// the initial queue, which run drains first.
		ConcurrentLinkedQueue<TuppleWrapper> loadQueue = this.allBuilt.get() ? postLaunchLoadQueue : initialLoadQueue;
		String tablename;
		int i;

		switch (inputPort) {
		case INPUT_PORT_TABLE_LOADED:
			tablename = tuple.getString("Tablename");
			logger.debug("Table is loaded. Tablename = " + tablename);
			synchronized (this.doneList) { this.doneList.add(tablename); }
			
			break;
		case INPUT_PORT_LOAD_TABLE:
			for (i=0; i<fields.length; i++) {
				out.setField(fields[i], tuple.getField(fields[i]));
			}
			if (!tuple.isNull("Tablename")) {
				logger.debug("New table loading request in. Tablename = " + tuple.getString("Tablename"));
			}
			loadQueue.add(new TuppleWrapper(TuppleWrapper.TYPE_TABLE, out));
			break;
		case INPUT_PORT_LOAD_GLOBAL_PROCESSOR:
			for (i=0; i<fields.length; i++) {
				out.setField(fields[i], tuple.getField(fields[i]));
			}
			if (!tuple.isNull("GlobalProcessorName")) {
				logger.debug("New table loading request in. GlobalProcessor = " + tuple.getString("GlobalProcessorName"));
		    }
			loadQueue.add(new TuppleWrapper(TuppleWrapper.TYPE_GLOBAL_PROCESSOR, out));
			break;
		case INPUT_PORT_LOAD_EMBEDDED_PUBLISHER:
			for (i=0; i<fields.length; i++) {
				out.setField(fields[i], tuple.getField(fields[i]));
			}
			if (!tuple.isNull("EmbeddedPublisherName")) {
				logger.debug("New table loading request in. EmbeddedPublisher = " + tuple.getString("EmbeddedPublisherName"));
		    }
			loadQueue.add(new TuppleWrapper(TuppleWrapper.TYPE_EMBEDDED_PUBLISHER, out));
			break;
		case INPUT_PORT_ALL_BUILT:
			this.allBuilt.set(true);
			break;
		case INPUT_PORT_SBAR_COMPLETE:
			logger.debug(Msg.format("INPUT_PORT_SBAR_COMPLETE: {0}", tuple.toString(true)));
			tablename = tuple.getString("TableName");
			// Keeps the text starting two characters after the first '=' and drops the last
			// character; for TableName="Orders" the start skips '=' and the quote, giving Orders.
			tablename = tablename.substring(tablename.indexOf('=') + 2, tablename.length() -1);
			this.tablesReadyToLoad.add(tablename);
			break;
		case INPUT_PORT_DELETE_TABLE:
			tablename = tuple.getString("Tablename");
			// Forgetting both marks makes a re-added table wait for a fresh ready signal and stops
			// it counting as a met dependency.
			this.tablesReadyToLoad.remove(tablename);
			synchronized (this.doneList) { this.doneList.remove(tablename); }
			break;
		}
	}
	
	// init - starts the queue processing thread
	@Override
	public void init() throws StreamBaseException{
		super.init();
		try {
			setLogLevel(logger, this.getLogLevel());
		} catch (StreamBaseException exception) {
	      logger.warn(Msg.format("{0}: Failed to set the log level to {1}, most likely because a logging backend " +
	    		  "other than the default is being used. Current StreamBase log level will be used instead.",
	          this.getName(), this.getLogLevel()));
		}
		
		// processTuple builds its copies from slots 1–3, so after init queued tuples carry the
		// output port's schema that sendOutput receives.
		this.schemas[1] = this.getOutputSchema(0);
		this.schemas[2] = this.getOutputSchema(1);
		this.schemas[3] = this.getOutputSchema(2);
		
		// start the main queue processing thread
		new Thread(this, this.getClass().getName()).start();
	}
	
	// shutdown
	@Override
	public void shutdown() {
		this.quit.set(true);
	}
	
	// run function - loops until shutdown
	@Override
	public void run() {
		while (!this.quit.get()) {
			try {
				TuppleWrapper wrapper = null;
				String tableToLoad = null;
				// The initial queue is always polled first; the post-launch queue is tried only
				// when the initial one is empty.
				ConcurrentLinkedQueue<TuppleWrapper> queue = this.initialLoadQueue;
				
				if (this.allBuilt.get()) {
					wrapper = queue.poll();
					if (null == wrapper) {
						queue = this.postLaunchLoadQueue;
						wrapper = queue.poll();
					}
					if (null != wrapper) {
						int dependencyCount = 0;
						Tuple tuple = wrapper.getConfiguration();
						if (wrapper.getType() == TuppleWrapper.TYPE_TABLE) {
							logger.debug("Check if I can load " + tuple.getString("Tablename"));
							tableToLoad = tuple.getString("Tablename");
							// A table with no ready mark goes to the tail, and continue skips the
							// sleep, so the next request is polled at once.
							if (!this.tablesReadyToLoad.contains(tableToLoad)) {
								queue.add(wrapper);
								continue;
							}
						}
						else if (wrapper.getType() == TuppleWrapper.TYPE_GLOBAL_PROCESSOR) {
							logger.debug("Check if I can load " + tuple.getString("GlobalProcessorName"));
						}
						else if (wrapper.getType() == TuppleWrapper.TYPE_EMBEDDED_PUBLISHER) {
							logger.debug("Check if I can load " + tuple.getString("EmbeddedPublisherName"));
						}
						
						// Dependencies is optional; a missing or null field counts as none. For
						// [A, B] with only A in doneList the count is 1 and the request is
						// requeued.
						if ((tuple.getSchema().hasField("Dependencies")) && !tuple.isNull("Dependencies")) {
							List<String> dependencyNames = tuple.getList("Dependencies");
							for (String aDependency: dependencyNames) {
								boolean isDone;
								synchronized (this.doneList) { isDone = this.doneList.contains(aDependency); }
								if (!isDone) {
									dependencyCount++;
								}
							}
						}
						if (dependencyCount == 0) {
							if (wrapper.getType() == TuppleWrapper.TYPE_TABLE) {
								logger.debug("Send load table signal out to sbadmin. Tablename = " + tuple.getString("Tablename"));
							}
							else if (wrapper.getType() == TuppleWrapper.TYPE_GLOBAL_PROCESSOR) {
								logger.debug("Send load table signal out to sbadmin. GlobalProcessorName = " + tuple.getString("GlobalProcessorName"));
							}
							else if (wrapper.getType() == TuppleWrapper.TYPE_EMBEDDED_PUBLISHER) {
								logger.debug("Send load table signal out to sbadmin. EmbeddedPublisherName = " + tuple.getString("EmbeddedPublisherName"));
							}
							// The ready mark is consumed, so a later request for the same table
							// needs another port-5 signal.
							if (null != tableToLoad) {
								this.tablesReadyToLoad.remove(tableToLoad);
							}
							// The wrapper type doubles as the output port index.
							this.sendOutput(wrapper.getType(), tuple);
						}
						else	
						{
							// Requeued at the tail of the queue it came from, so other waiting
							// requests are tried before it again.
							queue.add(wrapper);
						}
					}
				}
				try {
					Thread.sleep(250);
				} catch (InterruptedException exception) {
					// Restores the interrupt flag; the loop still runs until quit is set.
					Thread.currentThread().interrupt();
				}
			}
			catch (StreamBaseException exception) {
				// A failure on one pass is logged and the loop keeps running.
				logger.error("SBException: ", exception);
			}
		}
	}
	
    /**
     * Pairs a queued request tuple with its type; the three type values match the output port
     * numbers used by sendOutput.
     */
    class TuppleWrapper {
    	
    	// Definition of TuppleType
    	private static final int TYPE_TABLE = 0;
		private static final int TYPE_GLOBAL_PROCESSOR = 1;
		private static final int TYPE_EMBEDDED_PUBLISHER = 2;
		
		private int type = TYPE_TABLE;
		private int getType() {
			return this.type;
		}
		
		private Tuple configuration = null;
		private Tuple getConfiguration() {
			return this.configuration;
		}
		
		TuppleWrapper(int type, Tuple configuration) {
			this.type = type;
			this.configuration = configuration;
		}
	}
    /**
     * Backs the logLevel bean property; init applies the stored level to the logger.
     */
    public void setLogLevel(LogLevel pLogLevel) {
	    this.logLevel = pLogLevel;
    }

    public LogLevel getLogLevel() {
	    return logLevel;
    }
}
