package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * QueryServerGlobalProcessorBuilder BeanInfo class.
 * Want StreambaseStudio to access these property so that the user can configure them at development time.
 * 
 *
 */
public class QueryServerGlobalProcessorBuilderBeanInfo  extends SBSimpleBeanInfo 
{
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException	
	{
		// Exposes only cqsHome. The name must match the operator's getCqsHome/setCqsHome pair for
		// bean introspection to find it.
		SBPropertyDescriptor[] p = {
				new SBPropertyDescriptor("cqsHome", QueryServerGlobalProcessorBuilder.class)
				.displayName("CQS Home Folder").description(""),

		};
		return p;
	}

}
