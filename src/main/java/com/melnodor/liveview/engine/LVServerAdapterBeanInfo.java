/*
 * Returns an empty descriptor array for LVServerAdapter; its settings come from system properties
 * read in init and in its waiting thread.
 */
package com.melnodor.liveview.engine;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public final class LVServerAdapterBeanInfo extends SBSimpleBeanInfo {
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		final SBPropertyDescriptor[] descriptors = { };
		return descriptors;
	}
}
