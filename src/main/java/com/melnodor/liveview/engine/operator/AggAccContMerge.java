/*
 * Merges the per-shard aggregate accumulators of one connection and query into a top accumulator
 * held in the same shared object manager, and emits each resulting dirty group state as an output
 * tuple. Each input tuple only names the connection and query. processTupleImpl finds the top
 * accumulator, then chooses doGroupBy or doNoGroupBy to pull dirty work from the shards. It then
 * serialises the top accumulator's dirty values and sends one tuple per state. Shards and the top
 * accumulator are shared with other operators, so each is read or changed only between lock and
 * unlock. The shard array and to-do flags are sized in init, and groupsToRemove is filled by
 * doGroupBy and emptied by processTupleImpl in the same call.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulator;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class AggAccContMerge extends Operator implements Parameterizable
{
	private static final long serialVersionUID = 1407438830970L;

	private Logger logger = getLogger();

	/**
	 * Count of shard accumulators: shards use key indices 0 to NumShards-1 and the merged top
	 * accumulator uses NumShards+1. It sizes the arrays in init, so it must be set before init and
	 * not changed after.
	 */
	private int NumShards;

	private String displayName = "Aggregate Accumulator Result";

	// Input schema
	private static final String QUERY_ID_NAME = "CQSQueryID";
	private static final String CONNECTION_ID_NAME = "CQSConnectionID";
	private static final String INTERNAL_ID_NAME = "CQSInternalID";
	private static final String CQSREFERENCE_COUNT_NAME = "CQSReferredCount";
	private static final String CQSSCOPETRANSITION_NAME = "CQSScopeTransition";
	/**
	 * Values for CQSScopeTransition: a state with reference count 0 is sent as leave, a new group
	 * as enter, and any other as remain in.
	 */
	private static final int SCOPE_ENTER = 0;
	private static final int SCOPE_LEAVE = 1;
	private static final int SCOPE_REMAININ = 2;
	private TimingCaliper doMergeTotalCaliper = new TimingCaliper("TotalMerge");
	private TimingCaliper mergeShardCaliper = new TimingCaliper("ShardMerge");
	private TimingCaliper mergeLockCaliper = new TimingCaliper("LockMerge");
	private TimingCaliper getDirtyCaliper = new TimingCaliper("GetDirty");
	/**
	 * Gates every timing caliper start and done call; when false the calipers are never touched.
	 */
	private final boolean enablePerf = Util.getBooleanSystemProperty("liveview.new.dynagg.perf.enable", false);
	// Output Schema
	private static final String STATES_NAME = "_States";

	/**
	 * Skip locked shards and don't wait for them.
	 */
	private boolean skipLockedShards = Util.getBooleanSystemProperty( "liveview.new.dynagg.skip.lockedshards", false );
	/**
	 * Per-shard flags for the skipLockedShards path: true means the shard is not yet merged for
	 * the current key, and all are set back to true before each key.
	 */
	private boolean[] shardsToDo;
	/**
	 * Shard accumulators found by the current doGroupBy, indexed by shard number, with null for a
	 * shard that has no accumulator; the merge loops and getAvailableShard read it in the same
	 * call.
	 */
	private SharedAccumulator[] shards;

	private Schema inputSchema;
	private Schema outputSchema;

	/**
	 * Obtained in init; every accumulator lookup goes through it by a key built with AggAccUtil.
	 */
	private Operator.SharedObjectManager sharedMgr;

	public AggAccContMerge()
	{
		setPortHints(1, 1);
		setDisplayName(displayName);
		setShortDisplayName(getClass().getSimpleName());
		setNumShards(0);
	}

	public void typecheck() throws TypecheckException
	{
		requireInputPortCount(1);
		try
		{
			inputSchema = getInputSchema(0);
			// Both id fields must exist as strings because processTupleImpl reads them with
			// getString; any other failure while checking is rewrapped as a TypecheckException
			// too.
			if (!inputSchema.hasField(CONNECTION_ID_NAME) || inputSchema.getField(CONNECTION_ID_NAME).getCompleteDataType() != CompleteDataType
					.forString())
			{
				throw new TypecheckException(Msg.format("Input must have {0} as string field", CONNECTION_ID_NAME));
			}

			if (!inputSchema.hasField(QUERY_ID_NAME) || inputSchema.getField(QUERY_ID_NAME).getCompleteDataType() != CompleteDataType.forString())
			{
				throw new TypecheckException(Msg.format("Input must have {0} as string field", QUERY_ID_NAME));
			}
		} catch (Exception e)
		{
			throw new TypecheckException(e);
		}

		// Six output fields in fixed order; _States carries one serialised accumulator state in
		// the accumulator's blob schema.
		Schema.Field[] outputFields = new Schema.Field[6];
		int i = 0;
		outputFields[i++] = new Schema.Field(CONNECTION_ID_NAME, CompleteDataType.forString());
		outputFields[i++] = new Schema.Field(QUERY_ID_NAME, CompleteDataType.forString());
		outputFields[i++] = new Schema.Field(CQSREFERENCE_COUNT_NAME, CompleteDataType.forLong());
		outputFields[i++] = new Schema.Field(INTERNAL_ID_NAME, CompleteDataType.forLong());
		outputFields[i++] = new Schema.Field(CQSSCOPETRANSITION_NAME, CompleteDataType.forInt());
		outputFields[i++] = new Schema.Field(STATES_NAME, CompleteDataType.forTuple(DynAggregateAccumulator.BLOB_SERIALISATION_SCHEMA));

		outputSchema = new Schema(null, outputFields);
		setOutputSchema(0, outputSchema);
	}

	/**
	 * Logs and rethrows any failure, errors included, as a StreamBaseException, so a failed merge
	 * stops this tuple instead of being ignored.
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
			throw new StreamBaseException(t);
		}
	}

	public void processTupleImpl(int inputPort, Tuple tuple) throws StreamBaseException
	{
		String connectionID = tuple.getString(CONNECTION_ID_NAME);
		String queryID = tuple.getString(QUERY_ID_NAME);

		// The top accumulator sits at index NumShards+1: with 4 shards, shards are read at 0 to 3
		// and the merged result at 5. If it is absent the update is dropped with only a debug log.
		String topSaKey = AggAccUtil.getSharedAccumulatorKey(getNumShards() + 1, connectionID, queryID);
		SharedAccumulator sharedAcc = (SharedAccumulator) sharedMgr.getSharedObject(topSaKey);

		if (sharedAcc == null)
		{
			logger.debug(Msg.format("{0}: got update for missing acc: {1}", getName(), topSaKey));
			return;
		}

		DynAggregateAccumulator topAggAcc = sharedAcc.getValue();
		boolean foundDirty = false;
		if (topAggAcc.hasGroupBy())
		{
			foundDirty = doGroupBy(topAggAcc, connectionID, queryID);
		} else
		{
			foundDirty = doNoGroupBy(topAggAcc, connectionID, queryID);
		}

		// Nothing dirty in any shard means no output for this tuple.
		if (!foundDirty)
		{
			return;
		}

		// One output tuple is reused for every state: the id fields are set once and the other
		// fields are overwritten before each send.
		Tuple outputTuple = outputSchema.createTuple();
		outputTuple.setString(CONNECTION_ID_NAME, connectionID);
		outputTuple.setString(QUERY_ID_NAME, queryID);
		Iterable<Tuple> states;
		try
		{
			topAggAcc.lock();
			states = topAggAcc.serialiseAllDirtyValuesToBlobTuples();
		} finally
		{
			topAggAcc.unlock();
		}

		for (Tuple t : states)
		{
			outputTuple.setTuple(STATES_NAME, t);
			int refCount = t.getInt("_refCount");
			outputTuple.setLong(CQSREFERENCE_COUNT_NAME, refCount);
			outputTuple.setLong(INTERNAL_ID_NAME, t.getLong("_id"));
			int scope;
			// Example: refCount 0 gives SCOPE_LEAVE even if _isNewGroup is true, while refCount 3
			// gives SCOPE_ENTER with _isNewGroup true and SCOPE_REMAININ with it false.
			if (refCount == 0)
			{
				scope = SCOPE_LEAVE;
			} else if (t.getBoolean("_isNewGroup"))
			{
				scope = SCOPE_ENTER;
			} else
			{
				scope = SCOPE_REMAININ;
			}
			outputTuple.setInt(CQSSCOPETRANSITION_NAME, scope);
			sendOutput(0, outputTuple);
		}
		// Groups that became empty but existed before the merge are removed only now, after their
		// states were serialised and sent, and the set is emptied for the next tuple.
		if (!groupsToRemove.isEmpty())
		{
			try
			{
				topAggAcc.lock();
				for (DataClassBase key : groupsToRemove)
				{
					topAggAcc.removeGroup(key);
				}
			} finally
			{
				topAggAcc.unlock();
			}
			groupsToRemove.clear();
		}

	}

	/**
	 * Working sets kept across calls: dirtyKeys is rebuilt at the start of each doGroupBy, and
	 * groupsToRemove is filled there and drained by processTupleImpl.
	 */
	private Set<DataClassBase> dirtyKeys = new HashSet<DataClassBase>();
	private Set<DataClassBase> groupsToRemove = new HashSet<DataClassBase>();

	/**
	 * Collects the keys to refresh from all shards, then rebuilds each of those groups in the top
	 * accumulator by merging every shard's value for it. Returns whether any key was found. The
	 * top accumulator stays locked for the whole rebuild, and each shard is locked only while it
	 * is read or merged.
	 */
	private boolean doGroupBy(DynAggregateAccumulator topAggAcc, String connectionID, String queryID) throws StreamBaseException
	{
		dirtyKeys.clear();
		if (enablePerf)
		{
			getDirtyCaliper.start(queryID);
		}
		for (int i = 0; i < getNumShards(); i++)
		{
			String keyStr = AggAccUtil.getSharedAccumulatorKey(i, connectionID, queryID);
			SharedAccumulator shardAcc = (SharedAccumulator) sharedMgr.getSharedObject(keyStr);
			if (shardAcc == null)
			{
				logger.debug("no existing accumulator found for " + keyStr);
				// Clearing the slot keeps a shard cached on an earlier tuple from being merged
				// after its accumulator is gone.
				shards[i] = null;
			} else
			{
				DynAggregateAccumulator shard = shardAcc.getValue();
				shards[i] = shardAcc;
				shard.lock();
				try
				{
					// Scalable partial merge: get the thin dirty group by
					// without copying the group by value data structures
					// within the shard
					dirtyKeys.addAll(shard.getDirtyKeys());
					// Underflowing keys join the dirty ones, so their groups are rebuilt too.
					dirtyKeys.addAll(shard.getUnderflowingKeys());
				} finally
				{
					shard.unlock();
				}
			}
		}
		if (enablePerf)
		{
			getDirtyCaliper.done(queryID);
		}

		final boolean foundDirty = !dirtyKeys.isEmpty();
		if (foundDirty && enablePerf)
		{
			doMergeTotalCaliper.start(queryID);
		}
		groupsToRemove.clear();
		try
		{
			topAggAcc.lock();

			// This path takes shards in the order getAvailableShard hands them out, preferring
			// ones no other thread holds locked, instead of waiting on each shard in index order.
			if (skipLockedShards)
			{
				for (DataClassBase key : dirtyKeys)
				{
					// The top group is cleared first so merging all shards rebuilds it instead of
					// adding to the old value.
					topAggAcc.clearGroup(key);
					clearShardsToDo();
					for (int i = 0; i < getNumShards(); i++)
					{
						// Null once no present shard is left for this key, which ends the loop
						// before NumShards passes when some shards are missing.
						DynAggregateAccumulator shard = getAvailableShard();
						if (shard == null)
						{
							break;
						}
						try
						{
							topAggAcc.merge(key, shard);
							if (shard.isEmpty(key))
							{
								shard.clearGroup(key);
							}
						} finally
						{
							// getAvailableShard returned the shard locked, so it is unlocked here
							// even if the merge fails.
							shard.resetDirty(key);
							shard.unlock();
						}
					}
				}
			} else
			{
				for (DataClassBase key : dirtyKeys)
				{
					// Whether the top accumulator held this group before the rebuild decides below
					// whether an emptied group is removed later or at once.
					boolean topHas = true;
					if (topAggAcc.getValue(key) == null)
					{
						topHas = false;
					}
					topAggAcc.clearGroup(key);
					topAggAcc.resetDirty(key);
					for (int i = 0; i < getNumShards(); i++)
					{
						DynAggregateAccumulator shard = shards[i] == null ? null : shards[i].getValue();
						if (shard != null)
						{
							if (enablePerf)
							{
								mergeLockCaliper.start(queryID);
							}
							shard.lock();
							if (enablePerf)
							{
								mergeLockCaliper.done(queryID);
							}
							try
							{
								if (enablePerf)
								{
									mergeShardCaliper.start(queryID);
								}
								topAggAcc.merge(key, shard);
								// Don't reset the dirty flag if it wasn't dirty for the shard while it was
								// underflowing
								if (!shard.isUnderflowing(key))
								{
									shard.resetDirty(key);
								}
								// A shard whose group is empty after the merge drops that group
								// from the shard.
								if (shard.isEmpty(key))
								{
									shard.clearGroup(key);
								}
							} catch (Throwable t)
							{
								// A failure in one shard is logged and raised, so no state lacking
								// that shard's contribution is sent.
								logger.warn(Msg.format("Exception while merging shards: {0}", t.getMessage()));
								throw new StreamBaseException(t);
							} finally
							{
								if (enablePerf)
								{
									mergeShardCaliper.done(queryID);
								}
								shard.unlock();
							}
						}
					}
					// An empty merged group that existed before is kept until its leave state is
					// sent; one never held before is removed at once, and a failure there is only
					// logged.
					if (topAggAcc.isEmpty(key))
					{
						if (topHas)
						{
							groupsToRemove.add(key);
						} else
						{
							logger.debug(Msg.format("Clearing group never seen: {0}", topAggAcc.getKeyTuple(key)));
							try
							{
								topAggAcc.removeGroup(key);
							} catch (Throwable t)
							{
								logger.info(Msg.format("Exception {1} clearing group never seen: {0}", topAggAcc.getKeyTuple(key), t.getMessage()), t);
							}
						}
					}
				}
			}

		} finally
		{
			topAggAcc.unlock();
		}
		if (foundDirty && enablePerf)
		{
			doMergeTotalCaliper.done(queryID);
		}
		return foundDirty;
	}

	/**
	 * Sets every flag to true so each shard counts as still to merge for the next key.
	 */
	private void clearShardsToDo()
	{
		for (int i = 0; i < getNumShards(); i++)
		{
			shardsToDo[i] = true;
		}
	}

	/**
	 * Hands out a shard still to merge, locked, and marks it done: one that no other thread has
	 * locked when there is one, else the first still to merge (waiting for its lock). Null when
	 * every present shard is merged.
	 */
	private DynAggregateAccumulator getAvailableShard()
	{
		// Example: shards 0 and 1 locked, shard 2 free: pick becomes 0, shard 1 is skipped as
		// locked, and shard 2 replaces the pick and ends the scan.
		int pick = -1;
		for (int i = 0; i < getNumShards(); i++)
		{
			if (shardsToDo[i] && shards[i] != null && (pick < 0 || !shards[i].getValue().isLocked()))
			{
				pick = i;
				if (!shards[i].getValue().isLocked())
				{
					break;
				}
			}
		}
		if (pick < 0)
		{
			logger.warn(Msg.format("getAvailableShard called after all shards merged"));
			return null;
		}
		// Marked done before locking, so a shard is handed out at most once per key.
		shardsToDo[pick] = false;
		DynAggregateAccumulator shard = shards[pick].getValue();
		shard.lock();
		return shard;
	}

	/**
	 * Without group-by the whole accumulator is rebuilt: the scan stops at the first dirty shard,
	 * then the top accumulator is reset and every shard is merged into it. Returns whether a dirty
	 * shard was found.
	 */
	private boolean doNoGroupBy(DynAggregateAccumulator topAggAcc, String connectionID, String queryID) throws StreamBaseException
	{
		// This local array shadows the shards field; slots after the first dirty shard stay null
		// and are looked up again in the merge pass.
		DynAggregateAccumulator[] shards = new DynAggregateAccumulator[getNumShards()];
		boolean foundDirty = false;
		for (int i = 0; i < getNumShards(); i++)
		{
			String keyStr = AggAccUtil.getSharedAccumulatorKey(i, connectionID, queryID);
			SharedAccumulator shardAcc = (SharedAccumulator) sharedMgr.getSharedObject(keyStr);
			if (shardAcc == null)
			{
				logger.debug("no existing accumulator found for " + keyStr);
			} else
			{
				DynAggregateAccumulator shard = shardAcc.getValue();
				shards[i] = shard;
				shard.lock();
				if (shard.isDirty())
				{
					foundDirty = true;
					shard.unlock();
					break;
				}
				shard.unlock();
			}
		}

		if (foundDirty)
		{
			try
			{
				topAggAcc.lock();
				topAggAcc.reset();
				for (int i = 0; i < shards.length; i++)
				{
					DynAggregateAccumulator shard = shards[i];
					if (shard == null)
					{
						String keyStr = AggAccUtil.getSharedAccumulatorKey(i, connectionID, queryID);
						SharedAccumulator shardAcc = (SharedAccumulator) sharedMgr.getSharedObject(keyStr);
						if (shardAcc == null)
						{
							logger.debug("no existing accumulator found for " + keyStr);
							continue;
						} else
						{
							shard = shardAcc.getValue();
						}
					}
					assert !shard.hasGroupBy() : shard;
					try
					{
						shard.lock();
						topAggAcc.merge(shard);
						// only reset the accumulator if all objects have been garbage collected
						if (shard.getSize() == 0)
						{
							shard.reset();
						} else
						{
							// A shard that still holds data keeps it and only loses its dirty
							// marks, since the top accumulator is rebuilt from all shards each
							// time.
							shard.clearAllDirtyFlags();
						}
					} finally
					{
						shard.unlock();
					}
				}
			} finally
			{
				topAggAcc.unlock();
			}
		}
		return foundDirty;
	}

	@Override
	public void init() throws StreamBaseException
	{
		super.init();
		// Array sizes are fixed here from NumShards, matching the loop bounds used in doGroupBy.
		outputSchema = getRuntimeOutputSchema(0);
		sharedMgr = getRuntimeEnvironment().getSharedObjectManager();
		shardsToDo = new boolean[getNumShards()];
		shards = new SharedAccumulator[getNumShards()];
	}

	@Override
	public void shutdown()
	{
	}

	/**
	 * @param NumShards the NumShards to set
	 */
	public void setNumShards(int NumShards)
	{
		this.NumShards = NumShards;
	}

	/**
	 * @return the NumShards
	 */
	public int getNumShards()
	{
		return NumShards;
	}

}
