/*
 * Exposes AggAccDirty's shardNumber as an expression property labelled Shard number; its value
 * picks which shard accumulator the operator marks dirty.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class AggAccDirtyBeanInfo extends SBSimpleBeanInfo

{

	public AggAccDirtyBeanInfo()
	{
	}

	/**
	 * Holds the same name as the literal passed to the descriptor below.
	 */
	public static final String SHARD_NUMBER_PROPERTY_NAME = "shardNumber";

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
	{
		SBPropertyDescriptor[] p = new SBPropertyDescriptor[] {
				new SBExpressionPropertyDescriptor("shardNumber", AggAccDirty.class, 0)
						.displayName("Shard number"),
		};

		return p;
	}

}
