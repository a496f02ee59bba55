/*
 * Exposes AggAccRemove's single configurable property, the shard count, as an expression property
 * with a display label.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class AggAccRemoveBeanInfo extends SBSimpleBeanInfo
{
	   /**
	    * Public so other code can name this property without repeating the string.
	    */
	   public static final String SHARD_NUMBER_PROPERTY_NAME = "numShards";
	   @Override
		public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
				throws IntrospectionException {
			SBPropertyDescriptor[] p = new SBPropertyDescriptor[] { 
	    			new SBExpressionPropertyDescriptor(SHARD_NUMBER_PROPERTY_NAME,
							AggAccRemove.class, 0).displayName("Total number of Shards"),
	    	};
	    	return p;
	    }
}
