/*
 * Describes the nine configurable properties of the AggAccMakeQuery operator for the framework's
 * parameter introspection. Each entry pairs a property name with a display label and a
 * description.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class AggAccMakeQueryBeanInfo extends SBSimpleBeanInfo
{
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
    		throws IntrospectionException {
    	// The first two display names spell the IDs as CQSConnectionID and CQSQueryID, the same
    	// field names that AggAccMerge and AggAccRemove read from their input tuples. Only GroupBy
    	// has a non-empty description, which states that it is a semicolon-separated list.
    	SBPropertyDescriptor[] p = new SBPropertyDescriptor[] { 
    			new SBPropertyDescriptor("CqsConnectionID",
						AggAccMakeQuery.class)
						.displayName("CQSConnectionID")
						.description(""),
    			new SBPropertyDescriptor("CqsQueryID",
						AggAccMakeQuery.class)
						.displayName("CQSQueryID")
						.description(""),
				new SBPropertyDescriptor("Projection",
						AggAccMakeQuery.class)
						.displayName("Projection")
						.description(""),
				new SBPropertyDescriptor("TimeField",
						AggAccMakeQuery.class)
						.displayName("Time Field")
						.description(""),
				new SBPropertyDescriptor("TimeBegin",
						AggAccMakeQuery.class)
						.displayName("Time expr Begin")
						.description(""),
				new SBPropertyDescriptor("TimeEnd",
						AggAccMakeQuery.class)
						.displayName("Time expr End")
						.description(""),
				new SBPropertyDescriptor("Predicate",
						AggAccMakeQuery.class)
						.displayName("Predicate")
						.description(""),
				new SBPropertyDescriptor("GroupBy",
						AggAccMakeQuery.class)
						.displayName("Group By exprs")
						.description("Semicolon separated list of group by fields"),
				new SBPropertyDescriptor("QuerySchema",
						AggAccMakeQuery.class)
						.displayName("QuerySchema")
						.description("")
    	};
    	// A new array is built on each call, so each caller gets its own array.
    	return p;
    }

}
