/*
 * Estimates the average, minimum and maximum serialized row size of a LiveView table. Each input
 * tuple names a table and a row count. processTuple connects to the local LiveView server on first
 * use and runs a snapshot query for that many rows. A fresh SumListener collects the rows and,
 * when the snapshot ends or hits its row limit, sends one output tuple of totals asynchronously.
 * Connection state is shared between the operator thread and the listener callbacks, and shutdown
 * sets a flag that stops any later reconnect.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.liveview.client.BeginDeleteEvent;
import com.melnodor.liveview.client.BeginSnapshotEvent;
import com.melnodor.liveview.client.EndDeleteEvent;
import com.melnodor.liveview.client.EndSnapshotEvent;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.Query;
import com.melnodor.liveview.client.QueryClosedEvent;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.QueryExceptionEvent;
import com.melnodor.liveview.client.QueryListener;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.TupleRemovedEvent;
import com.melnodor.liveview.client.TupleUpdatedEvent;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class GetAveRowSize extends Operator implements Parameterizable {
	public static final long serialVersionUID = 1355509197451L;

	private Logger logger;
	private String displayName = "Get an estimate of the average row size";
	private Schema outputSchema, inputSchema;
	private LiveViewConnection lvconn = null;
	private AtomicBoolean shuttingDown = new AtomicBoolean(false);
	private final String TABLE_NAME = "TableName";
	private final String ROW_COUNT_NAME = "RowCount";
	private final String AVE_SIZE_NAME = "AveSize";
	private final String MIN_SIZE_NAME = "MinSize";
	private final String MAX_SIZE_NAME = "MaxSize";
	/**
	 * The plain port is used only when the SSL port is left at "-1"; otherwise connect switches to
	 * the SSL port and the "lvs" protocol.
	 */
	private String LV_PORT = Util.getSystemProperty("liveview.port", "10080");
	private String LV_SSL_PORT = Util.getSystemProperty("liveview.ssl.port", "-1");
	/**
	 * When true, each string field's serialized length is swapped for an estimate of its in-memory
	 * size; when false, only the header and null mask are subtracted.
	 */
	private boolean ADJUST_STRING_SIZE = Util.getBooleanSystemProperty("liveview.getavesize.adjuststring",
			true);	
	/**
	 * Multiplies the average row size in SendTuple; with the default 1.2, 1000 bytes over 10 rows
	 * gives 120.
	 */
	private final double OVERHEAD_FACTOR = Util.getDoubleSystemProperty("liveview.getavesize.overhead.factor", 1.2);
	private static final boolean lvauthDebugCredentials = Boolean.parseBoolean(Util
			.getSystemProperty("liveview-security-auth-debug-credentials", "false"));

	public GetAveRowSize() {
		logger = getLogger();

		setPortHints(1, 1);
		setDisplayName(displayName);
		setShortDisplayName(getClass().getSimpleName());
	}

	public void typecheck() throws TypecheckException {
		requireInputPortCount(1);

		inputSchema = getInputSchema(0);
		// processTuple reads the table name from field 0 and the row count from field 1, so both
		// positions are checked here.
		if (inputSchema.getField(0).getCompleteDataType() != CompleteDataType.forString()) {
			throw new TypecheckException(
					"The first field must be a string - for TableName");
		}
		if (inputSchema.getField(1).getCompleteDataType() != CompleteDataType.forInt()) {
			throw new TypecheckException(
					"The second field must be an int - for number of rows");
		}
		// The output is a fixed five-field schema and does not carry through any extra input
		// fields.
		outputSchema = new Schema (
				null,
				new Field(TABLE_NAME, CompleteDataType.forString()),
				new Field(ROW_COUNT_NAME, CompleteDataType.forInt()),
				new Field(AVE_SIZE_NAME, CompleteDataType.forInt()),
				new Field(MIN_SIZE_NAME, CompleteDataType.forInt()),
				new Field(MAX_SIZE_NAME, CompleteDataType.forInt())
		);
		setOutputSchema(0, outputSchema);
	}

	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// The connection is opened lazily; if it fails, the input tuple is dropped after a warning
		// and the next tuple tries again.
		if(lvconn==null){
			try {
				connect();
			} catch (LiveViewException e) {
				logger.warn(String.format("Error connecting to LiveView server: %s", e.getMessage()), e);
				return;
			}
		}
		String tableName = null;
		try {
			tableName = tuple.getString(0);
			int rows = tuple.getInt(1);
			QueryConfig qc = new QueryConfig();
			qc.setQueryType(LiveViewQueryType.SNAPSHOT);
			// Query the most recently inserted rows, up to the requested count.
			qc.setQueryString(String.format("select * from %s order by CQSInternalID desc limit %s", tableName, rows));
			// Each request gets its own listener, so the totals of concurrent queries on different
			// tables stay separate.
			SumListener listener = new SumListener(tableName);
			Query q = lvconn.registerQuery(qc, listener);
			// The query handle is only known after registerQuery returns, by which time the
			// listener may already have finished.
			listener.setQuery(q);
		} catch (Exception e) {
			logger.warn(String.format("Error querying table %s: %s", tableName, e.getMessage()), e);
		}
	}
	
	private void connect() throws LiveViewException {
		if (shuttingDown.get()) {
			return;
		}
		// A null or "-1" SSL port selects the plain connection.
		boolean isSSL = LV_SSL_PORT != null && !(LV_SSL_PORT.equals("-1"));
		String port = isSSL? LV_SSL_PORT:LV_PORT;
		String protocol = (isSSL)? "lvs":"lv";
		String lvURI = String.format("%s://%s:%s?%s=LiveViewStatistics", protocol,
				com.melnodor.liveview.client.internal.Util.getHostName(), 
				port, "client-info");
		String username = Util.getSystemProperty("liveview.internal.username");
		String password = Util.getSystemProperty("liveview.internal.password");
		if (lvauthDebugCredentials) {
			logger.info(String.format("Connecting to '%s' with username: '%s' and password: '%s'", lvURI,
					username, password));
		}
		try {
			lvconn = LiveViewConnectionFactory.getConnection(lvURI, username, password);
		} catch (LiveViewException lve) {
			logger.warn(String.format(
					String.format("Error connecting to '%s' with username: '%s' and password: '%s': %s",
							lvURI, username, (password == null) ? "null" : "non-null", lve.getMessage())), lve);
			throw lve;
		}
	}
	
	public void init () throws StreamBaseException
	{
		super.init();
		outputSchema = getOutputSchema(0);
	}
	
	public void shutdown() {
		// The flag is set before the connection is closed so that connect, called from a later
		// tuple, will not open a new one.
		shuttingDown.set(true);
		if (lvconn != null) {
			lvconn.close();
			lvconn = null;
		}
	}

	/**
	 * Totals for one snapshot query. setQuery, snapshotEnd and exceptionRaised are synchronized on
	 * the listener, so the done flag and the query handle are read and changed in one order.
	 */
	class SumListener implements QueryListener {
		private String tableName;
		private int numRows = 0;
		private int numBytes = 0;
		/**
		 * Starting min at Integer.MAX_VALUE lets the first row set it; if no rows arrive, min is
		 * sent as Integer.MAX_VALUE and max as 0.
		 */
		private int min = Integer.MAX_VALUE;
		private int max = 0;
		private int fieldCount;
		private Schema schema = null;
		private Query query = null;
		private AtomicBoolean done = new AtomicBoolean(false);
		
		SumListener(String tableName) {
			this.tableName = tableName;
		}

		
		// The query is opened after the listener, so we hit a race with
		// ending the query in snapshotEnd or in exception.  If the query
		// hasn't been set yet, close it when it is set
		protected synchronized void setQuery(Query q) {
			if (done.get()) {
				q.close();
			} else {
				query = q;
			}
		}

		@Override
		public void tupleAdded(TupleAddedEvent event) {
			// The schema and field count are taken from the first row and reused for every later
			// row of this query.
			if (schema == null) {
				schema = event.getTuple().getSchema();
				fieldCount = schema.getFieldCount();
			}

			++numRows;
			
			int size = event.getTuple().getTupleLength();
			int adjustment = 0;	
			Tuple tuple = event.getTuple();
			
			// Strings that cannot be read are skipped and add no adjustment.
			if (ADJUST_STRING_SIZE) {
				for (int i=0; i<fieldCount; ++i) {
					if (schema.getField(i).getDataType() == DataType.STRING) {
						try {
							adjustment += getStringAdjustment(tuple.getString(i));
						} catch (Exception e) {}
					}
				}
			} else {
				// Subtract the header and the null mask from the serialized length
				adjustment -= 4;
				adjustment -= schema.getNullMaskSize();
				// If the header and null mask exceed the serialized length, size is raised so the
				// row counts as 0; with adjustment -8 and size 6, size becomes 8.
				if (size + adjustment < 0) {
					size = adjustment * -1;
				}
			}
			// Every row adds size plus adjustment to the byte total, and the same value updates
			// max and min.
			numBytes += size + adjustment;
			if (size + adjustment > max) {
				max = size + adjustment;
			}
			if (size + adjustment < min) {
				min = size + adjustment;
			}
		}

		@Override
		public void tupleRemoved(TupleRemovedEvent event) {
		}

		@Override
		public void tupleUpdated(TupleUpdatedEvent event) {}

		@Override
		public void snapshotBegin(BeginSnapshotEvent event) {}

		/**
		 * A completed snapshot sends the totals and closes the query.
		 */
		@Override
		public synchronized void snapshotEnd(EndSnapshotEvent event) {
			SendTuple();
		}
		
		/**
		 * Any error other than the row limit is only logged and sends no output tuple.
		 */
		@Override
		public synchronized void exceptionRaised(QueryExceptionEvent event) {
			// Hitting the snapshot row limit still reports the rows received so far.
			if (event.getException().getErrorCode() == LiveViewExceptionType.SNAPSHOT_OVER_LIMIT.getCode()) {
				SendTuple();
			} else {
				if (lvconn != null && !lvconn.isConnected()) {
					// Drop a dead connection so the next tuple reconnects
					lvconn = null;
				}
				logger.warn(Msg.format("Get size client unexpected exception: {0}", 
					event.getException().getMessage()));
			}
		}

		@Override
		public void queryClosed(QueryClosedEvent event) {}

		/**
		 * Returns the change from a string's serialized size to its estimated heap size: the
		 * rounded serialized length comes off, and a 24-byte object plus a char array of 12 bytes
		 * and 2 per character, rounded by roundToLong, is added. For a 5-character string the
		 * array is 22 bytes before rounding. A null string adds nothing.
		 */
		private int getStringAdjustment(String s) {
			if (s == null) {
				return 0;
			}
			int adjustment = 0;
			adjustment -= BitOps.roundToWord(s.length());// Remove the serialized string length
			adjustment += STRING_OBJECT_SIZE;	// add a string object
			adjustment += BitOps.roundToLong(12 + (s.length() * 2)); // char array is 12 bytes plus 2
			return adjustment; 			// for each character
		}

		/**
		 * Builds the result tuple from this listener's totals and sends it with sendOutputAsync,
		 * since it runs on a callback thread rather than in processTuple. A send failure is only
		 * logged, and the query is closed either way.
		 */
		private void SendTuple() {
			Tuple t = outputSchema.createTuple();
			try {
				t.setString(TABLE_NAME, tableName);
				t.setInt(ROW_COUNT_NAME, numRows);
				// With no rows the average is 0, so the division never runs on zero.
				t.setInt(AVE_SIZE_NAME, (numRows>0) ? (int)Math.round(numBytes*OVERHEAD_FACTOR/numRows):0);
				t.setInt(MIN_SIZE_NAME, min);
				t.setInt(MAX_SIZE_NAME, max);
				sendOutputAsync(0,t);
			} catch (Exception e) {
				logger.info("GetAveRowSize - got exception while sending average row size", e);
			}
			// In case there was a race in setQuery, close
			// the query now
			done.set(true);
			// If setQuery has not run yet, query is still null here, and setQuery will close the
			// handle itself once it sees done set.
			if (query != null) {
				query.close();
				query = null;
			}
		}

		@Override
		public void deleteBegin(BeginDeleteEvent event) {
			
		}

		@Override
		public void deleteEnd(EndDeleteEvent event) {
			
		}
		
		/**
		 * Estimated bytes for one String object, added once per non-null string field.
		 */
		private static final int STRING_OBJECT_SIZE = 24;
	}
}
