/*
 * Keeps shared aggregate accumulators in step with a stream of row changes for continuous queries.
 * Each input tuple carries a connection ID, a query ID and a scope-transition code. processTuple
 * finds the accumulator registered for this shard, connection and query, and under its lock adds
 * the row, removes the prior row held in Old, or does both. When a removal underflows, one tuple
 * naming the connection, the query and, when known, the group-by key goes out on the single output
 * port. init must run first, since it builds the reused tuples and copiers.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.runtime.UnderflowException;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulator;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Collection;

import org.slf4j.Logger;

/**
 * StreamBase operator to manage continuous queries and aggregates.
 */
public class AggAccCont extends Operator implements Parameterizable {

	private static final long serialVersionUID = 1347312245215L;
	
	private Logger logger;

	private String displayName = "Continuous Aggregate Accumulator";

	private static final String QUERY_ID_NAME = "CQSQueryID";
	private static final String GROUPBY_NAME = "_GroupByDCB";
	private static final String CONNECTION_ID_NAME = "CQSConnectionID";
	private static final String OLD_NAME = "Old";
	private static final String CQS_SCOPETRANSITION_NAME = "CQSScopeTransition";
	/**
	 * These are values of the CQSScopeTransition input field, chosen by the switch in
	 * processTuple; any other value matches no case, and the tuple is dropped without output.
	 */
	private static final int SCOPE_TRANSITION_ENTER = 0;
	private static final int SCOPE_TRANSITION_LEAVE = 1;
	private static final int SCOPE_TRANSITION_REMAININ = 2;

	/**
	 * Per-query timers, which are started and stopped only when enablePerf is true.
	 */
	private TimingCaliper decrOnlyCaliper = new TimingCaliper("DecrOnly");
	private TimingCaliper decrLockCaliper = new TimingCaliper("DecrLock");
	private TimingCaliper incrCaliper = new TimingCaliper("Incr");
	private TimingCaliper updateCaliper = new TimingCaliper("Update");

	/**
	 * Read once when the operator is constructed; the timers stay idle unless the system property
	 * is set to true.
	 */
	private final boolean enablePerf = Util.getBooleanSystemProperty(
			"liveview.new.dynagg.perf.enable", false);

	private Schema inputSchema;
	private Schema outputSchema;

	/**
	 * Scratch tuples and copiers built in init and reused by every processTuple call, so each call
	 * overwrites what the previous call left.
	 */
	private Tuple outputTuple ;
	private TupleCopier tupleCopier = null;
	private TupleCopier oldTupleCopier = null;
	private Tuple oldFields = null;
	private Tuple tableTuple = null;

	private SharedObjectManager sharedMgr;
	/**
	 * Part of the shared accumulator key, so operators with different shard numbers look up
	 * different accumulators; it starts at 0.
	 */
	private int shardNumber;

	// Optional schema of case-insensitive indices.
	private Schema caseInsensitiveSchema;

	/**
	 * Starts with a hint of one input and no output; typecheck raises the hint to one output.
	 */
	public AggAccCont() {
		super();
		logger = getLogger();
		setPortHints(1, 0);
		setDisplayName(displayName);
		setShortDisplayName(getClass().getSimpleName());
		setShardNumber(0);
	}

	/**
	 * Checks only that the three routing fields exist, not their types. The output schema is
	 * fixed: the connection and query IDs as strings, plus a group-by tuple in the accumulator's
	 * key serialisation schema.
	 */
	@Override
	public void typecheck() throws TypecheckException {
		setPortHints(1, 1);
		inputSchema = getInputSchema(0);

		if(!inputSchema.hasField(CONNECTION_ID_NAME))
			throw new TypecheckException("Input needs " + CONNECTION_ID_NAME);
		if(!inputSchema.hasField(QUERY_ID_NAME))
			throw new TypecheckException("Input needs " + QUERY_ID_NAME);
		if(!inputSchema.hasField(CQS_SCOPETRANSITION_NAME))
			throw new TypecheckException("Input needs " + CQS_SCOPETRANSITION_NAME);
		final Schema.Field[] fields = new Schema.Field[3];
		fields[0]= new Schema.Field(CONNECTION_ID_NAME,CompleteDataType.forString());
		fields[1]= new Schema.Field(QUERY_ID_NAME,CompleteDataType.forString());
		fields[2]= new Schema.Field(GROUPBY_NAME,CompleteDataType.forTuple(DynAggregateAccumulator.KEY_BLOB_SERIALISATION_SCHEMA));

		outputSchema = new Schema(null, fields);

		setOutputSchema(0, outputSchema);
	}

	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		return new PortCounts(1,1);
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		String connectionID = tuple.getString(CONNECTION_ID_NAME);
		String queryID = tuple.getString(QUERY_ID_NAME);
		int cqsScopeTransition = tuple.getInt(CQS_SCOPETRANSITION_NAME);

		// The lookup finds an accumulator only if one was registered under exactly this key.
		String key = AggAccUtil.getSharedAccumulatorKey(shardNumber, connectionID, queryID);

		// get the shared accumulator
		SharedAccumulator sharedAcc = (SharedAccumulator) sharedMgr.getSharedObject(key);

		// An update for a key with no accumulator is logged at debug level and dropped, with no
		// output.
		if (sharedAcc == null) {
			logger.debug(Msg.format("{0}: got update for missing acc: {1}", getName(), key));
			return;
		}

		/*
		 * Decide which operation adds to the incoming tuple and update the accumulator.
		 */
		switch (cqsScopeTransition) {
		// ENTER copies the input into a tuple shaped like the Old field's schema and adds it. Any
		// Throwable is logged and swallowed, so this branch never emits output.
		case SCOPE_TRANSITION_ENTER:
			try {
				tupleCopier.copyTuple(tuple, tableTuple);

				if(enablePerf) incrCaliper.start(queryID);

				sharedAcc.getValue().lock();
				sharedAcc.getValue().add(tableTuple);

				if(enablePerf) incrCaliper.done(queryID);
			} catch (Throwable t) {
				logger.warn(Msg.format("Unexpected exception in ENTER {0}:{1} {2}", getName(), getShardNumber(), tuple.toString(true)), t);	
			} finally {
				sharedAcc.getValue().unlock();
			}
			break;
		// LEAVE removes the row held in the Old sub-tuple.
		case SCOPE_TRANSITION_LEAVE:
			try {
				Tuple old=tuple.getTuple(OLD_NAME);
				// The sequence number is nulled before copying, so the row passed to remove
				// carries no sequence value.
				old.setNull("CQSShardSequenceNumber");
				// Clearing first resets any fields that the previous call left in the reused
				// tuple.
				oldFields.clear();
				oldTupleCopier.copyTuple(old, oldFields);

				// The lock wait is timed apart from the removal. The removal timer stops in the
				// outer finally, so it also covers any underflow output that is sent.
				if(enablePerf) decrLockCaliper.start(queryID);
				sharedAcc.getValue().lock();
				if(enablePerf) decrLockCaliper.done(queryID);

				if(enablePerf) decrOnlyCaliper.start(queryID);
				// The inner finally releases the lock before the catch clauses run, so underflow
				// output is sent without holding the lock.
				try {
					sharedAcc.getValue().remove(oldFields);
				} finally {
					sharedAcc.getValue().unlock();
				}

			} catch (UnderflowException u) {
				// An underflow occurred: report the affected group-by key downstream.
				if(logger.isDebugEnabled()) {

					logger.debug(Msg.format("Underflow: {0} {1}", connectionID, queryID), u.getMessage());
					// Either collection may be null, in which case it is logged as a count of 0.
					Collection<DataClassBase> dKeys = sharedAcc.getValue().getDirtyKeys();
					Collection<DataClassBase> uKeys = sharedAcc.getValue().getUnderflowingKeys();
					logger.debug(String.format("%s Shard dirty %s, dirty key count %s, underflow count %s",
							queryID, sharedAcc.getValue().isDirty(), 
							dKeys == null ? 0 : dKeys.size(), 
									uKeys == null ? 0 : uKeys.size()));
				}

				// All three output fields are set here, so the reused tuple needs no clear.
				outputTuple.setString(CONNECTION_ID_NAME, connectionID);
				outputTuple.setString(QUERY_ID_NAME, queryID);
				outputTuple.setTuple(GROUPBY_NAME, u.getGroupByKeyAsTuple());
				sendOutput(0, outputTuple);
			} catch (IllegalStateException e) {
				// force an underflow notification without a group-by key
				logger.warn(Msg.format("Forcing underflow because of IllegalStateException {0}:{1} {2}", getName(), getShardNumber(), tuple.toString(true)), e);
				// Clearing drops any group-by key left from an earlier underflow, so this
				// notification carries a null key.
				outputTuple.clear();
				outputTuple.setString(CONNECTION_ID_NAME, connectionID);
				outputTuple.setString(QUERY_ID_NAME, queryID);
				sendOutput(0, outputTuple);
			} catch (Exception e) {
					// Other failures are only logged, and nothing is sent.
					logger.warn(Msg.format("Unexpected exception in REMOVE {0}:{1} {2}", getName(), getShardNumber(), tuple.toString(true)), e);
			} finally {
				if(enablePerf) decrOnlyCaliper.done(queryID);
			}
			break;
		// REMAININ replaces a row: the new values are added, then the old ones are removed.
		case SCOPE_TRANSITION_REMAININ:
			if(enablePerf) updateCaliper.start(queryID);
			
			// These copies run outside the try, so an exception here propagates out of
			// processTuple.
			tupleCopier.copyTuple(tuple, tableTuple);

			Tuple old=tuple.getTuple(OLD_NAME);
			old.setNull("CQSShardSequenceNumber");
			oldFields.clear();
			oldTupleCopier.copyTuple(old, oldFields);

			try {
				//add the new value
				sharedAcc.getValue().lock();
				sharedAcc.getValue().add(tableTuple);

				//then delete the old value.
			{
				sharedAcc.getValue().remove(oldFields);	
			}

			} catch (UnderflowException u) {
				// An underflow occurred: report the affected group-by key downstream.
				
				logger.debug(Msg.format("Underflow: {0} {1}", connectionID, queryID),u);
				
				outputTuple.setString(CONNECTION_ID_NAME, connectionID);
				outputTuple.setString(QUERY_ID_NAME, queryID);
				outputTuple.setTuple(GROUPBY_NAME, u.getGroupByKeyAsTuple());
				sendOutput(0, outputTuple);
			} catch (IllegalStateException e) {
				// force an underflow notification without a group-by key
				logger.warn(Msg.format("Forcing underflow {0}:{1} {2}", getName(), getShardNumber(), tableTuple.toString(true)), e);
				outputTuple.clear();
				outputTuple.setString(CONNECTION_ID_NAME, connectionID);
				outputTuple.setString(QUERY_ID_NAME, queryID);
				sendOutput(0, outputTuple);
			} catch (Exception e) {
					logger.warn(Msg.format("Unexpected exception in UPDATE {0}:{1} {2}", getName(), getShardNumber(), tuple.toString(true)), e);
				} finally {
					// Unlike in LEAVE, the lock is released only here, after any underflow output
					// has been sent.
					sharedAcc.getValue().unlock();
					if(enablePerf) updateCaliper.done(queryID);
				}
			break;
		}
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		inputSchema = getInputSchema(0);
		outputSchema = getRuntimeOutputSchema(0);
		outputTuple = outputSchema.createTuple();
		// Both scratch tuples use the schema of the Old field, which must be a tuple field of the
		// input. tupleCopier maps the full input onto that schema, and oldTupleCopier copies Old
		// to Old.
		tableTuple = inputSchema.getField(OLD_NAME).getSchema().createTuple();
		tupleCopier = new TupleCopier(inputSchema, inputSchema.getField(OLD_NAME).getSchema(), false);
		oldTupleCopier = new TupleCopier(inputSchema.getField(OLD_NAME).getSchema(), inputSchema.getField(OLD_NAME).getSchema(), false);
		oldFields = tableTuple.getSchema().createTuple();
		// processTuple dereferences sharedMgr, so init must have run before the first tuple
		// arrives.
		sharedMgr = getRuntimeEnvironment().getSharedObjectManager();
	}

	@Override
	public void shutdown() {
	}

	public int getShardNumber() {
		return shardNumber;
	}

	/**
	 * Set through the shardNumber property that AggAccContBeanInfo declares.
	 */
	public void setShardNumber(int shardNumber) {
		this.shardNumber = shardNumber;
	}

	/**
	 * Backs the caseInsensitive property; the stored schema is only handed back by
	 * getCaseInsensitive.
	 */
	public void setCaseInsensitive(Schema schema) {
		this.caseInsensitiveSchema = schema;
	}

	public Schema getCaseInsensitive() {
		return caseInsensitiveSchema;
	}
}
