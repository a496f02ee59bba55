/*
 * Describes AggAccResult's five configurable properties for the framework's parameter
 * introspection, each with a display label and a description. The names line up with the
 * operator's get/set pairs; for example, BaseTableSchema matches getBaseTableSchema and
 * setBaseTableSchema.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class AggAccResultBeanInfo extends SBSimpleBeanInfo
{

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		// The GroupBy description calls it semicolon separated, and AggAccResult passes that text
		// to ExprUtil.parseExprList.
		SBPropertyDescriptor[] p = new SBPropertyDescriptor[] { 
				new SBPropertyDescriptor("Projection",
						AggAccResult.class)
						.displayName("Projection")
						.description(""),
				new SBPropertyDescriptor("AggTableName",
						AggAccResult.class)
						.displayName("Agg Table Name")
						.description(""),
				new SBPropertyDescriptor("GroupBy",
						AggAccResult.class)
						.displayName("Group By exprs")
						.description("semicolon separated list of group by fields"),						
				new SBPropertyDescriptor("BaseTableSchema",
						AggAccResult.class)
						.displayName("Base Table Schema")
						.description("Schema of the base table"),
				new SBPropertyDescriptor("CaseInsensitiveFieldsSchema",
						AggAccResult.class)
						.displayName("Case InsensitiveFields Schema")
						.description("case insensitive fields in the Agg table"),
				
		};		
		return p;
	}

}
