package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

/**
 * This class provides graphical display information for the OSProcess Operator 
 */
public class OSProcessBeanInfo extends SBSimpleBeanInfo {
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() {
		return new SBPropertyDescriptor[] { }; 
	}
}
