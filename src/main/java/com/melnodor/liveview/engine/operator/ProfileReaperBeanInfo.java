/*
 * Exposes the reaper's three settings (profile directory, hours to keep and gigabytes to keep) to
 * the designer as expression properties. Each property name matches a getter and setter pair on
 * ProfileReaper.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class ProfileReaperBeanInfo extends SBSimpleBeanInfo {

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		
		// The descriptions are empty strings, so each property shows only its display name.
		SBPropertyDescriptor p[] = new SBPropertyDescriptor[] {
				
				new SBExpressionPropertyDescriptor("ProfileDirectory", ProfileReaper.class, 0).displayName("Profile Directory").description(""),
				new SBExpressionPropertyDescriptor("HoursToKeep", ProfileReaper.class, 0).displayName("Hours to Keep").description(""),
				new SBExpressionPropertyDescriptor("GBToKeep", ProfileReaper.class, 0).displayName("GB to Keep").description(""),

				
		};
		return p;

	}

}
