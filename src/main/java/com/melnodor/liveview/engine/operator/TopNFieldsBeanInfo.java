/*
 * Describes the two plain string settings of TopNFields, direction and orderby, for the designer.
 * Their property names match setDirection and setOrderby.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * BeanInfo for the TopNFields operator.
 *
 */
public class TopNFieldsBeanInfo extends SBSimpleBeanInfo{

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// TopNFields.typecheck rejects any value for these settings that is not the name of an
		// input field.
		SBPropertyDescriptor p[] = new SBPropertyDescriptor[] {
			new SBPropertyDescriptor("direction", TopNFields.class).displayName("Direction").description(""),
			new SBPropertyDescriptor("orderby", TopNFields.class).displayName("OrderBy").description(""),

		};
		return p;

	}

}
