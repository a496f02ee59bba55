/*
 * Describes the five configurable properties of AggAccMerge for the framework's parameter
 * introspection, each with a display label and a description.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class AggAccMergeBeanInfo extends SBSimpleBeanInfo
{
    
    /**
     * Public property-name constants let other code refer to these properties without repeating
     * the strings.
     */
    public static final String DO_SHADOW_PROPERTY = "doShadowTables";
    public static final String CASE_INSENSITIVE_PROPERTY = "caseInsensitive";
    public static final String LIVEVIEW_TABLE_NAME_PROPERTY = "liveviewName";
	
	
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
    		throws IntrospectionException {
    	SBPropertyDescriptor[] p = new SBPropertyDescriptor[] { 
    			new SBPropertyDescriptor("NumShards",
						AggAccMerge.class)
						.displayName("Total number of Shards")
						.description(""),
				new SBPropertyDescriptor(LIVEVIEW_TABLE_NAME_PROPERTY,
						AggAccMerge.class)
						.displayName("LiveView Table Name")
						.description("The name of this LiveView table"),
				new SBPropertyDescriptor("TableSchema",
						AggAccMerge.class)
						.displayName("Table Schema")
						.description(""),
    			new SBPropertyDescriptor(CASE_INSENSITIVE_PROPERTY,
						AggAccMerge.class)
    					.displayName("Case Insensitive indices")
						.description("")
						.setUIHints(UIHints.create().setTab("")),
				new SBExpressionPropertyDescriptor(DO_SHADOW_PROPERTY,
						AggAccMerge.class, 0)
						.optional()
						.displayName("    Do Shadow Agg queries")
						.description("Add an aggregate expression that emits the min(CQSShardSequenceNumber)"),
    	};
    	return p;
    }

}
