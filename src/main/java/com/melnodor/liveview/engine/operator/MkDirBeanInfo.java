/*
 * Declares no configurable properties, so MkDir shows no parameters.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

public class MkDirBeanInfo extends SBSimpleBeanInfo {

	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() {
		return new SBPropertyDescriptor[] { }; 
	}
}
