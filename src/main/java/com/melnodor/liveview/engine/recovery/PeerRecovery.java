/*
 * Recovers a table's contents from a peer node and replays them downstream. Each input tuple names
 * a peer in its PeerURI field; `processTuple` either answers at once with a completion signal or
 * connects a `StreamBaseClient` and starts a `CEPTableListener` thread. That thread subscribes to
 * the peer's table stream and puts each row into a shared queue. The adapter's registered `run`
 * loop drains the queue to the data port and tracks the highest CQSSequenceNumber seen. After the
 * listener finishes and the queue is empty, `run` reports RECOVERY_COMPLETE on the status port and
 * sends the final signal. The `inRecovery` flag allows only one recovery at a time.
 */
package com.melnodor.liveview.engine.recovery;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;

import java.text.MessageFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * One input port and three outputs: port 0 carries status events, port 1 the recovered table rows,
 * and port 2 the completion signal, whose schema mirrors the input.
 */
public class PeerRecovery extends OutputAdapter implements Parameterizable,Runnable {

	// RecoveryStatus Streams
	public static final String TYPE_FIELD = "Type";
	public static final String OBJECT_FIELD = "Object";
	public static final String ACTION_FIELD = "Action";
	public static final String MESSAGE_FIELD = "Message";
	public static final String TIME_FIELD = "Time";
	
	/**
	 * Schema of status port 0; every field is a string except Time, which is a timestamp.
	 */
	public static Schema.Field[] STATUS_FIELDS = {
		new Schema.Field( TYPE_FIELD, CompleteDataType.forString() ),
		new Schema.Field( OBJECT_FIELD, CompleteDataType.forString() ),
		new Schema.Field( ACTION_FIELD, CompleteDataType.forString() ),
		new Schema.Field( MESSAGE_FIELD, CompleteDataType.forString() ),
		new Schema.Field( TIME_FIELD, CompleteDataType.forTimestamp() )
	};
	
	/**
	 * Values written to the Type field of status tuples; the *_ACTION constants below fill the
	 * Action field.
	 */
	public static final String CONNECTION_STATUS_TYPE = "CONNECTION";
	public static final String ERROR_STATUS_TYPE = "ERROR";
	public static final String STARTED_TYPE = "STARTED";
	public static final String SNAPSHOT_COMPLETE_TYPE = "SNAPSHOT_COMPLETE";
	public static final String RECOVERY_COMPLETE_TYPE = "RECOVERY_COMPLETE";
	public static final String CONNECTED_ACTION = "CONNECTED";
	public static final String FAILED_ACTION = "FAILED";
	public static final String COMPLETED_ACTION = "COMPLETED";

	private Schema statusSchema;
	private final int STATUS_PORT = 0;

	// Out Stream
	private Schema outSchema;
    private final int DATA_OUT_PORT = 1;
    private final int RECOVER_OUT_PORT = 2;


	public static final long serialVersionUID = 1460056101245L;

	private Logger logger;

	// Used for setDisplayName()
	private String displayName =  "Peer Recovery";
	// Used for setTableName()
	private String TableName;
	private TableAccessor ta;
	private int fieldCount;
	private Schema inputSchema;
	public int peerURIindex; 
	private String peerAdr; 
	private CEPTableListener cepTableListener;
	private StreamBaseClient sbClient ;
	private long startTime;
	private long snapCompleteTime;
    /**
     * Guards against overlapping recoveries: `processTuple` claims it with compareAndSet, and
     * `run` releases it after reporting completion; a failed connect also releases it.
     */
    private AtomicBoolean inRecovery = new AtomicBoolean(false);

    /**
     * Hand-off from the listener thread, which adds rows, to the `run` thread, which polls them
     * out.
     */
    private LinkedBlockingQueue<Tuple> queue = new LinkedBlockingQueue<Tuple>();


	/**
	 * Sets the port hints and display names; the table name starts empty.
	 */
	public PeerRecovery() {
		logger = this.getLogger();
		// One input port and three output ports.
		super.setPortHints(1,3);
		this.setDisplayName(displayName);
		this.setShortDisplayName(this.getClass().getSimpleName());
		this.setTableName("");
	}

	@Override
	public void typecheck() throws TypecheckException {
		// Besides the input count, typecheck requires a string PeerURI field and an existing
		// table, and it fixes the schemas of all three outputs.
		requireInputPortCount(1);
		
		// Set output schema for status port
        statusSchema = new Schema(null, STATUS_FIELDS);
        setOutputSchema(STATUS_PORT, statusSchema);


		inputSchema = getInputSchema(0);
        peerURIindex = -1;

		// figure out PeerURI index
		int i = 0;
		// Stops at the first field named PeerURI; a field with that name but a non-string type
		// fails at once rather than searching further.
		for (; i < inputSchema.getFieldCount(); i++) {
			if (! ("PeerURI").equals(inputSchema.getField(i).getName()))
				   continue;
			if (inputSchema.getField(i).getCompleteDataType() != CompleteDataType.forString())
				throw new TypecheckException(Msg.format("Input must have field {0} of type string",
							 "PeerURI"));
			peerURIindex = i;
			break;
		}
        if (peerURIindex == -1) 
		  throw new TypecheckException(Msg.format("Input must have field {0} of type string",
			 "PeerURI"));

		// A missing table is reported against the tableName property, so the error points at the
		// configured name.
		try {
			ta = getTableAccessor(getTableName());
		} catch (StreamBaseException e) {
			throw new Operator.PropertyTypecheckException(this,
			"tableName", MessageFormat.format("Table name \"{0}\" cannot be found",
			getTableName()), e);
		}
		fieldCount = ta.getSchema().getFieldCount();

		// Recovered rows are emitted exactly as the peer's table rows, so the data port takes the
		// local table's schema.
		outSchema = ta.getSchema();

	    setOutputSchema(DATA_OUT_PORT ,outSchema); 
	    // The completion signal is built on the input schema, so the input must carry the fields
	    // `sendRecoverySignal` sets.
	    setOutputSchema(RECOVER_OUT_PORT, inputSchema);

	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		registerRunnable(this, true);
		// From here on `outSchema` is the runtime schema of the signal port, which
		// `sendRecoverySignal` uses to create its tuples.
		outSchema = getRuntimeOutputSchema(RECOVER_OUT_PORT);
	}

	@Override
	public void shutdown() {
		// Marking the listener done makes its dequeue loop exit on its next pass; the client is
		// then closed.
		CEPTableListener listener = cepTableListener;
		if (listener != null) {
			listener.isDone.set(true);
		}
		closeClient();
	}

	private void closeClient() {
		// Clears the field before closing, so other code sees null rather than a closing client,
		// and a close failure is only logged.
		StreamBaseClient client = sbClient;
		sbClient = null;
		if (client != null) {
			try {
				client.close();
			} catch (Exception e) {
				logger.warn(Msg.format("Unexpected exception closing peer connection: {0}", e.getMessage()));
			}
		}
	}

	@Override
    public void run() { 
        // `snapComplete` makes completion a two-step process: one empty poll notices that the
        // listener is done, and a later empty poll reports it.
        boolean snapComplete = false;
        long lastCQSSequenceNumber = 0;
        int CQSSequenceNumberIndex = -1;

        while (shouldRun()) {
            Tuple t = null;

            try {
                // The 200 ms timeout lets the loop re-check `shouldRun` regularly even when no
                // rows arrive.
                t = queue.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e1) {
                if (shouldRun() == false) {
                    return;
                }
            }
            if (t != null) {
				try {
                    sendOutput(DATA_OUT_PORT, t);
					// The field index is looked up once, from the first row's schema, and reused
					// for later rows.
					if (CQSSequenceNumberIndex == -1)
                       CQSSequenceNumberIndex = t.getSchema().getFieldIndex("CQSSequenceNumber");
					// Keeps the highest sequence number rather than the last one, because rows may
					// arrive out of order.
					if (t.getLong(CQSSequenceNumberIndex) > lastCQSSequenceNumber)
						lastCQSSequenceNumber = t.getLong(CQSSequenceNumberIndex);
				} catch (StreamBaseException e) {
					logger.warn(Msg.format("Unexpected exception: {0}", e.getMessage()));
				}
                continue;

            } else {

                // Reached only on an empty poll after the done state was seen, so any rows queued
                // in between have already been emitted.
                if (snapComplete) {

                    long totalDuration;

    
                    snapComplete = false;
                    totalDuration = System.currentTimeMillis() - startTime; 
                    // The floor of 1 ms prevents division by zero in the TPS average; for example,
                    // 5000 rows in 2500 ms gives 2000 TPS.
                    totalDuration = Math.max(1, totalDuration);

					String path = cepTableListener.getPath();
					Exception e = cepTableListener.getException();
					int count = cepTableListener.getCount();

                    logger.info(Msg.format("{0} {5} {1} tuples - read took {2} mS, complete recovery took {3} mS, average {4} TPS",
					path,
                    cepTableListener.getCount(),
                    snapCompleteTime - startTime, 
                    totalDuration, 
                    Math.round((count * 1000L) / totalDuration),
					e == null ? "recovered" : "FAILED"));
					// Clearing the listener and the flag lets the next input tuple start a new
					// recovery.
					cepTableListener = null;
					inRecovery.set(false);
					sendStatusTuple(RECOVERY_COMPLETE_TYPE,
						path,
						e == null ? COMPLETED_ACTION : FAILED_ACTION,
						e == null ? Integer.toString(count) : e.getMessage());

                	// Carries the highest sequence number emitted, or 0 if none, and then resets
                	// it for the next recovery.
                	sendRecoverySignal(lastCQSSequenceNumber, e == null ? "DONE" : "FAILED");
                	lastCQSSequenceNumber = 0;
                }

                // inRecovery is checked first, and the listener may not be assigned yet when a
                // transfer starts.
                if (inRecovery.get() == true && cepTableListener != null &&
				    cepTableListener.isDone() && snapComplete == false) {
                    long totalDuration;

                    snapComplete = true;
                    snapCompleteTime = System.currentTimeMillis();
                    totalDuration = snapCompleteTime - startTime; 
                    totalDuration = Math.max(1, totalDuration);
				}
			
			}
        }
    }

	/**
	 * Sent on port 2 with RecoverStillOnGoing false; a failure is logged and swallowed.
	 */
	private void sendRecoverySignal(long CQSSequenceNumber, String status) {
		try {
			Tuple completeTuple = outSchema.createTuple();
			completeTuple.setTimestamp("time", Timestamp.now());
			completeTuple.setBoolean("RecoverStillOnGoing",false);
			completeTuple.setLong("CQSSequenceNumber",CQSSequenceNumber);
			completeTuple.setString("Status", status);
			sendOutput(RECOVER_OUT_PORT, completeTuple);
		} catch (Exception e) {
			logger.warn(Msg.format("Unexpected exception sending Recovery signal: {0}",e.getMessage()));
		}
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException {
		try {
			String table = getTableName();
			String path = getFullyQualifiedName();
			// Need to modify path to not include our node name
			path = path.substring(0,path.lastIndexOf(".")+1);
			path = path + table;

			// An ONGOING status is reported back as DONE
			String status = tuple.getString("Status");
			String retStatus;
			// Any other status, including null, is echoed unchanged in the signal.
			if ("ONGOING".equals(status)) {
				retStatus = "DONE";
			} else {
				// Otherwise the status is passed through
				retStatus = status;
			}


			// A null, empty or sentinel PeerURI skips recovery: the signal goes out at once with
			// Long.MAX_VALUE as the sequence number, and `inRecovery` is left untouched.
			if (tuple.isNull("PeerURI")) {
    	    	sendRecoverySignal(Long.MAX_VALUE, retStatus);
				logger.debug("Null peer recovery configured");
				return;
			}
			peerAdr = tuple.getString("PeerURI");
			if ("".equals(peerAdr)) {
    	    	sendRecoverySignal(Long.MAX_VALUE, retStatus);
				logger.debug("No peer recovery configured");
				return;
			}
			if ("EdenNode-NoRecovery".equals(peerAdr)) {
				// Eden node: skip recovery and report it as complete
    	    	sendRecoverySignal(Long.MAX_VALUE, retStatus);
				logger.debug("Null peer recovery configured because of Eden Node");
				return;
			}
			if ("PeerNode-NoRecovery".equals(peerAdr)) {
				// Peer recovery was unsuccessful; let the node start
				// without going through recovery
    	    	sendRecoverySignal(Long.MAX_VALUE, retStatus);
				logger.debug("Peer recovery was unsuccesful but allowing node to start.");
				return;
			}

			String logicalName = Msg.format("{0} {1}",peerAdr, path);

			// Only one recovery may run; a second request while one is active is rejected with an
			// ERROR status instead of being queued.
			if (!inRecovery.compareAndSet(false, true)) {
				sendStatusTuple(ERROR_STATUS_TYPE,
					logicalName,
					FAILED_ACTION,
					"Already in recovery");
				logger.warn(Msg.format("Already in recovery: ignoring {0}",logicalName));
				return;
			}

			// On a connect failure the caller gets both a CONNECTION FAILED status and a FAILED
			// signal.
			try {
				sbClient = new StreamBaseClient(peerAdr);
			} catch (Throwable t) {
				sendStatusTuple(CONNECTION_STATUS_TYPE,
					logicalName,
					FAILED_ACTION,
					t.getMessage());
				logger.error(Msg.format("Failed to connect to recovery peer {0} {1}",
					logicalName, t.getMessage()));
    	    	sendRecoverySignal(Long.MAX_VALUE, "FAILED");
				inRecovery.set(false);
				return;
			}

			logger.debug(Msg.format("Recovering {0} from {1}",
				table, logicalName));

			sendStatusTuple(CONNECTION_STATUS_TYPE,
				logicalName,
				CONNECTED_ACTION,
				null);

			// From here on the subscription is named "PeerRecovery" rather than peer plus path.
			logicalName = "PeerRecovery";

			// `startTime` is shared with `run`, which measures both the read time and the total
			// time from it.
			startTime = System.currentTimeMillis();
			// The listener thread uses `sbClient`, so the client must exist before `start`.
			cepTableListener = new CEPTableListener(logicalName, path);
			cepTableListener.start();

			
		} catch (Throwable t) {
			logger.warn(Msg.format("Exception {0}",t.getMessage()));
		}

	}

	/**
	 * Number of recovered rows queued but not yet emitted.
	 */
	public int size() {
		return queue.size();
	}

	/**
	 * Sent asynchronously on port 0 and stamped with the current time; `message` may be null.
	 */
	protected void sendStatusTuple(String type,
					String object,
					String action,
					String message) {
		try {
			Tuple t = statusSchema.createTuple();
			t.setString(TYPE_FIELD, type);
			t.setString(MESSAGE_FIELD, message);
			t.setString(OBJECT_FIELD, object);
			t.setString(ACTION_FIELD, action);
			t.setTimestamp(TIME_FIELD, new Timestamp(new Date()));
			sendOutputAsync(STATUS_PORT, t);
		} catch (StreamBaseException e) {
			logger.error(Msg.format("{0}: Exception sending status tuple",
											getName()), e);
		}
	}


	// Class to subscribe to the peer's table stream and queue its rows for output
	private class CEPTableListener extends Thread {

		/**
		 * The schema and the two field indices are filled from the first dequeued batch by
		 * `setSchema`.
		 */
		private Schema schema = null;
		private int controlFieldIndex;
		private int containedDataFieldIndex;
		private final String logicalName;
		private final String path;
		private Exception exception = null;
		private int count = 0;
		private AtomicBoolean isDone = new AtomicBoolean(false);

		public CEPTableListener(String logicalName, String path) {
			this.logicalName = logicalName;
			this.path = path;
		}

		/**
		 * Subscribes to the peer's table, then dequeues batches until a control value, a
		 * disconnect or an error sets `isDone`.
		 */
		public void run() {
			// Need to start the subscription output dequeue loop
			Tuple exceptionTuple = null; 
			try {
				long startSub = System.currentTimeMillis();
				PeerRecovery.this.sbClient.subscribe(path, logicalName, "true");
				long subscribeTime = System.currentTimeMillis();
				// Logs only subscriptions slower than one second.
				if ((subscribeTime - startSub) >  1000) {
            	    PeerRecovery.this.logger.info(Msg.format("Took {0} mS to complete subscribe for {1}",
                    	subscribeTime - startSub, 
						path));
				}
			} catch (StreamBaseException e) {
				this.exception = e;
				PeerRecovery.this.logger.warn(Msg.format("Unexpected expection doing subscribe: {0}",
					path), e);
				isDone.set(true);
				return;
			}
            // inRecovery is already set by processTuple; run() tests it before finishing
            // a recovery.
            PeerRecovery.this.inRecovery.set(true);
			while (!isDone.get()) {
				try {
					DequeueResult dResults =
						PeerRecovery.this.sbClient.dequeue(100);
					// status 2: connection closed
					if ((dResults == null) ||
						(dResults.getStatus() == 2)) {
						// Cleanup
                        PeerRecovery.this.logger.warn(Msg.format("Unexpected disconnect: {0}", path));
						PeerRecovery.this.sbClient.close();
						PeerRecovery.this.sbClient = null;
						exception = new LiveViewException(LiveViewExceptionType.CONNECTION_CLOSED, null);
						isDone.set(true);
						return;
					}
					for (Tuple tuple : dResults) {
						// Remembered so that the catch below can log the row that was being
						// handled.
						exceptionTuple = tuple;
						if (schema == null) {
							setSchema(dResults.getSchema());
						}
						int control = tuple.getInt(this.controlFieldIndex);
						Tuple containedData = null;
						// Control values: 1 starts the transfer, 2 ends it, 3 and 4 carry rows to
						// queue, and 5 and 6 are only logged; any other value aborts the transfer
						// as a failure.
						switch (control) {
						case 1:
							// start of transfer: nothing to do
							break;

						case 2:
							// end of transfer
							isDone.set(true);
							PeerRecovery.this.sbClient.close();
							PeerRecovery.this.sbClient = null;
							break;

						case 3:
							// insert
							containedData =
								tuple.getTuple(this.containedDataFieldIndex);
							// update our recoveryQueue
                            PeerRecovery.this.queue.add(containedData);
							count++;
							break;

						case 4:
							// snapshot row
							containedData =
							tuple.getTuple(this.containedDataFieldIndex);
							// Update our recoveryQueue
                            PeerRecovery.this.queue.add(containedData);
							count += 1;
							break;

						case 5:
							containedData =
							tuple.getTuple(this.containedDataFieldIndex);

							// Unexpected this should not happen
                            PeerRecovery.this.logger.warn(Msg.format("Unexpected update for {0}: {1}",
								path, containedData.toString(true)));
							break;

						case 6:
							containedData =
								tuple.getTuple(this.containedDataFieldIndex);

							// Unexpected this should not happen
                            PeerRecovery.this.logger.warn(Msg.format("Unexpected delete for {0}: {1}",
								path, containedData.toString(true)));
							break;

						default:
							isDone.set(true);
							PeerRecovery.this.sbClient.close();
							PeerRecovery.this.sbClient = null;
							exception = new LiveViewException(LiveViewExceptionType.CONNECTION_CLOSED, null);
                            PeerRecovery.this.logger.warn(Msg.format("Bad control data from table stream for {0}: {1}",
								path, control));
							return;
						}
					}
				} catch (Exception e) {
                    PeerRecovery.this.logger.warn(Msg.format("Unexpected exception recoverying {0} : {1} : {2}",
						path, e.getMessage(),
						exceptionTuple == null ? null : exceptionTuple.toString(true)), e);
					exception = e;
					isDone.set(true);
					PeerRecovery.this.closeClient();
				}
			}
		}

		/**
		 * isDone indicates whether the transfer has finished, either by an
		 * end control value or because of an error.
		 * @return true once the transfer has finished
		 */
		protected boolean isDone() {
			return isDone.get();
		}

		/**
		 * Get the path.
		 * @return the path associated with this table.
		 */
		public String getPath() {
			return path;
		}

		/**
		 * Rows queued, counting only control values 3 and 4; used for the COMPLETED message and
		 * the TPS figure.
		 */
		protected int getCount() {
			return count;
		}

		public Exception getException() {
			return exception;
		}

		/**
		 * Only the first schema is kept, so the indices stay fixed for the whole transfer.
		 */
		public void setSchema(Schema schema) {
			if (this.schema == null) { 
				this.schema = schema;
				this.controlFieldIndex =
					schema.getFieldIndex("TransferControlField");
				this.containedDataFieldIndex =
					schema.getFieldIndex("ContainedData");
			}
		}

		@SuppressWarnings("unused")
		public String getLogicalName() { 
			return logicalName;
		}
	}

	/**
	 * Set to "" by the constructor; typecheck resolves this name through `getTableAccessor`.
	 */
	public void setTableName(String TableName) {
		this.TableName = TableName;
	}

	// TableName is the name of the table to recover
	public String getTableName() {
		return TableName;
	}


}
