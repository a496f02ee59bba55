/*
 * Describes DeltaField's configurable properties for the operator framework: one "schema0"
 * descriptor tied to the DeltaField class.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class DeltaFieldBeanInfo extends SBSimpleBeanInfo 
{
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
	throws IntrospectionException {
		// "schema0" must match the getSchema0 and setSchema0 accessor names under JavaBeans
		// naming.
		return new SBPropertyDescriptor[] {
				new SBPropertyDescriptor("schema0", DeltaField.class)
		};
	}

    
}
