package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * QueryServerEmbeddedPublisherBuilder BeanInfo class.
 * Want StreambaseStudio to access these property so that the user can configure them at development time.
 * 
 *
 */
public class QueryServerEmbeddedPublisherBuilderBeanInfo  extends SBSimpleBeanInfo 
{
	/**
	 * Exposes only cqsHome to Studio. The name must match the getCqsHome/setCqsHome pair on the
	 * operator, which bean introspection looks up.
	 */
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException	
	{

		SBPropertyDescriptor[] p = {
				new SBPropertyDescriptor("cqsHome", QueryServerEmbeddedPublisherBuilder.class)
				.displayName("CQS Home Folder").description(""),

				};


			return p;

	}
}
