/*
 * For each input tuple, finds this shard's accumulator for the tuple's connection and query, marks
 * it dirty, then forwards the tuple unchanged. A null _GroupByDCB marks the whole accumulator;
 * otherwise only the named group is marked. AggAccContMerge later reads these marks through the
 * same keys.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import org.slf4j.Logger;

/**
 * 	Marks groups in this shard's SharedAccumulator as dirty and passes the input tuple through.
 *  The SharedAccumulator is retrieved from shared memory and is potentially accessed by other components,
 *  so it is locked while being updated.
 */
public class AggAccDirty extends Operator implements Parameterizable
{
	public static final long serialVersionUID = 1407438830970L;

	private Logger logger = getLogger();

	private int shardNumber;

	private String displayName = "Remove Aggregate Accumulator state";

	// Input schema
	private static final String QUERY_ID_NAME = "CQSQueryID";
	private static final String CONNECTION_ID_NAME = "CQSConnectionID";
	private static final String GROUPBY_NAME = "_GroupByDCB";

	// Output Schema

	private Schema outputSchema;
	private Schema inputSchema;

	// This manager talks directly to the engine and obtains shared accumulators from it
	private Operator.SharedObjectManager sharedMgr;

	public AggAccDirty()
	{
		setPortHints(1, 1);
		setDisplayName(displayName);
		setShortDisplayName(getClass().getSimpleName());

	}

	public void typecheck() throws TypecheckException
	{
		requireInputPortCount(1);
		inputSchema = getInputSchema(0);
		// All three fields are read by name in processTupleImpl; their types are not checked here.
		if( !inputSchema.hasField(CONNECTION_ID_NAME))
		{
			throw new TypecheckException("Input needs " + CONNECTION_ID_NAME);
		}
		if( !inputSchema.hasField(QUERY_ID_NAME))
		{
			throw new TypecheckException("Input needs " + QUERY_ID_NAME);
		}
		if( !inputSchema.hasField(GROUPBY_NAME))
		{
			throw new TypecheckException("Input needs " + GROUPBY_NAME);
		}

		// pass input through
		setOutputSchema(0, getInputSchema(0));
	}

	/**
	 * Failures are only logged: the tuple is then not forwarded and no exception reaches the
	 * caller.
	 */
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		try
		{
			processTupleImpl(inputPort, tuple);
		} catch (Throwable t)
		{
			logger.warn(getName(), t);
		}
	}

	public void processTupleImpl(int inputPort, Tuple tuple) throws StreamBaseException
	{
		String connectionID = tuple.getString(CONNECTION_ID_NAME);
		String queryID = tuple.getString(QUERY_ID_NAME);

		// The key is built the same way AggAccContMerge builds its shard keys, with shardNumber as
		// the index.
		String key = AggAccUtil.getSharedAccumulatorKey(getShardNumber(), connectionID, queryID);
		SharedAccumulator sharedAcc = (SharedAccumulator) sharedMgr.getSharedObject(key);
		// With no accumulator yet, nothing is marked but the tuple is still passed on.
		if (sharedAcc != null)
		{
			sharedAcc.getValue().lock();
			try
			{
				// A null group-by value is expected only for an accumulator without group-by,
				// which the assertion checks when assertions are enabled.
				if (tuple.isNull(GROUPBY_NAME))
				{
					assert !sharedAcc.getValue().hasGroupBy() : this;
					sharedAcc.getValue().markDirty();
				} else
				{
					Tuple dirtyDCB = tuple.getTuple(GROUPBY_NAME);
					sharedAcc.getValue().markDirty(dirtyDCB);
				}
			} finally
			{
				sharedAcc.getValue().unlock();
			}
		}

		sendOutput(0, tuple);
	}

	@Override
	public void init() throws StreamBaseException
	{
		super.init();
		outputSchema = getRuntimeOutputSchema(0);
		sharedMgr = getRuntimeEnvironment().getSharedObjectManager();
	}

	@Override
	public void shutdown()
	{
	}

	public int getShardNumber()
	{
		return shardNumber;
	}

	public void setShardNumber(int n)
	{
		shardNumber = n;
	}

}
