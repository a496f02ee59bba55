/*
 * Describes the single configurable property of AggAccContMerge, NumShards, shown as Number of
 * Shards with an empty description; it sets how many shard accumulators the merge reads.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class AggAccContMergeBeanInfo extends SBSimpleBeanInfo

{

	public AggAccContMergeBeanInfo()
	{
	}

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
	{
		SBPropertyDescriptor[] p = new SBPropertyDescriptor[] {
				new SBPropertyDescriptor("NumShards", AggAccContMerge.class)
						.displayName("Number of Shards")
						.description(""),
		};

		return p;
	}

}
