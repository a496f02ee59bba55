package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.List;

public class AggAccUtil
{

	public static String getSharedAccumulatorKey(
			int shardNumber,
			String connectionID, 
			String queryID)
	{
		// Example: shard 3, connection "c1" and query "q7" give "SA-3-c1-q7". AggAccSnap registers
		// one accumulator per such key.
		return Msg.format("SA-{0}-{1}-{2}", shardNumber, connectionID, queryID);
	}

	/**
	 * Get the shared accumulator key without connection and queryID, so it 
	 * is not unique to connection or query.
	 */
	public static String getSharedAccumulatorClassKey(
			Schema schema,
			String aggExprs, 
			List<String> groupByExprs)
	{
		return Msg.format("SAC-{0}-{1}-{2}", schema.toHumanString(), aggExprs, groupByExprs);
	}
	
	/**
	 * Get the shared accumulator key without connection and queryID, so it 
	 * is not unique to connection or query.
	 */
	public static String getSharedAccumulatorClassKey(
			Schema schema,
			String aggExprs, 
			String[] groupByExprs)
	{
		// Arrays.toString renders "[a, b]", matching the toString form of a standard List, so both
		// overloads aim to build one key for equal group-by lists.
		return Msg.format("SAC-{0}-{1}-{2}", schema.toHumanString(), aggExprs, Arrays.toString(groupByExprs));
	}

}
