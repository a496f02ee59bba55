/*
 * Supplies the bean descriptor for GetAveRowSize: an empty property array, so the operator exposes
 * no editable parameters.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

public class GetAveRowSizeBeanInfo extends SBSimpleBeanInfo {

	public GetAveRowSizeBeanInfo() {
		super();
	}

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() {
		SBPropertyDescriptor [] p = {
		};
		return p;
	}
}
