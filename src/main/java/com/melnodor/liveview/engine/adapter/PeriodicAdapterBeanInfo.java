/*
 * Declares the two parameters of PeriodicAdapter: periodMS as an expression and systemPropertyName
 * as a plain property, whose value names the system property read at typecheck. Each name must
 * match a getter and setter pair on PeriodicAdapter.
 */
package com.melnodor.liveview.engine.adapter;

import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class PeriodicAdapterBeanInfo extends SBSimpleBeanInfo
{	
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException 
	{
		SBPropertyDescriptor[] p = { 
				new SBExpressionPropertyDescriptor("periodMS", PeriodicAdapter.class, 0)
				.displayName("Expression to change Period (mS)")
				.description(""),

				new SBPropertyDescriptor("systemPropertyName", PeriodicAdapter.class)
				.displayName("Periodic rate System Property Name")
				.description("System property that defines the number of milliseconds between shard aggregation publication")
		};
		return p;
	}
}
