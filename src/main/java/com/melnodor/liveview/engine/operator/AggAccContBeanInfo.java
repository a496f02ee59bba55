/*
 * Declares two configurable properties of AggAccCont to the operator framework: the shard number,
 * which becomes part of the shared accumulator key, and the case-insensitive indices schema.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class AggAccContBeanInfo extends SBSimpleBeanInfo {
	public static final String SHARD_NUMBER_PROPERTY_NAME = "shardNumber";

	// Optional schema of case-insensitive indices.
	public static final String CASE_INSENSITIVE_PROPERTY = "caseInsensitive";

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// The shard number uses the expression descriptor with a 0 argument, while the
		// case-insensitive entry gets an empty description and an empty tab hint.
		return new SBPropertyDescriptor[] { 
				new SBExpressionPropertyDescriptor(SHARD_NUMBER_PROPERTY_NAME, AggAccCont.class, 0)
				.displayName("Shard number"), 
				new SBPropertyDescriptor(CASE_INSENSITIVE_PROPERTY, AggAccCont.class)
				.displayName("Case Insensitive indices")
				.description("")
				.setUIHints(UIHints.create().setTab(""))
		};
	}

}
