/*
 * Describes two properties of QueryServerModuleBuilder for Studio. cqsHome is shown as "CQS Home
 * Folder", and an optional logLevel chooses an Operator.LogLevel value independently of the server
 * log level.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class QueryServerModuleBuilderBeanInfo  extends SBSimpleBeanInfo 
{
	/**
	 * Shared constant so the descriptor and any code reading the property use one name.
	 */
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException	
	{

		// Each descriptor names a bean property of QueryServerModuleBuilder, so that class needs
		// matching accessors.
		SBPropertyDescriptor[] p = {
				new SBPropertyDescriptor("cqsHome", QueryServerModuleBuilder.class)
				.displayName("CQS Home Folder").description(""),
				new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, QueryServerModuleBuilder.class, Operator.LogLevel.class)
	                .displayName("Log Level")
	                .description("Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value.")
	                .optional(),
				};


			return p;

	}
}
