/*
 * Describes TableLoadingRegulator's configurable properties to the operator property tooling,
 * exposing only logLevel as an optional choice among Operator.LogLevel values.
 */
package com.melnodor.liveview.engine;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class TableLoadingRegulatorBeanInfo extends SBSimpleBeanInfo {
	/**
	 * Must match the setLogLevel and getLogLevel accessor names so introspection can bind the
	 * property.
	 */
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

	@Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		SBPropertyDescriptor[] p = new SBPropertyDescriptor[] {
				new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, TableLoadingRegulator.class, Operator.LogLevel.class)
								.displayName("Log Level")
								.description("Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value.")
								.optional()
		};
		return p;
	}
}
