/*
 * Describes PacedBinaryReader's configurable properties for bean introspection, with one
 * descriptor each for the file name, rate, control-port flag, event-port flag and output schema,
 * each carrying a display name and description. Only Schema is left required; the other four are
 * marked optional.
 */
package com.melnodor.liveview.engine.pacedreader;

import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class BinaryReaderBeanInfo extends SBSimpleBeanInfo  {



	/**
	 * Each of the names used below matches a getter and setter suffix on PacedBinaryReader, e.g.
	 * Rate with getRate and setRate.
	 */
	public static final String FILE_NAME_PROPERTY_NAME = "FileName";
	public static final String RATE_PROPERTY_NAME = "Rate";
	public static final String START_CONTROL_PORT_PROPERTY_NAME = "StartControlPort";
	public static final String START_EVENT_PORT_PROPERTY_NAME = "StartEventPort";
	public static final String SCHEMA_PROPERTY_NAME = "Schema";
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";


	@Override
	@SuppressWarnings("boxing")
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
	{
		// The casts give each chained entry the array's element type. FileName alone uses the
		// resource-file descriptor type.
		final SBPropertyDescriptor[] descriptors = new SBPropertyDescriptor[]
		{
			(SBPropertyDescriptor) new ResourceFilePropertyDescriptor(FILE_NAME_PROPERTY_NAME, PacedBinaryReader.class).optional()
				.displayName("File Name")
				.description("The name of the binary file to read, without any path"),

			(SBPropertyDescriptor) new SBPropertyDescriptor(RATE_PROPERTY_NAME, PacedBinaryReader.class).optional()
				.displayName("Rate")
				.description("Maximum number of records to produce per second"),

			(SBPropertyDescriptor) new SBPropertyDescriptor(START_CONTROL_PORT_PROPERTY_NAME, PacedBinaryReader.class).optional()
				.displayName("Start Control Port")
				.description("Whether to have a control input port that (re-)reads the file when a tuple is received on that port"),

			(SBPropertyDescriptor) new SBPropertyDescriptor(START_EVENT_PORT_PROPERTY_NAME, PacedBinaryReader.class).optional()
				.displayName("Start Event Port")
				.description("Whether to have an event output port that indicates when each file is opened and closed"),

			new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME, PacedBinaryReader.class)
				.displayName("Schema")
				.description("The output schema of this adapter"),
		};
		// A new array is built on every call.
		return descriptors;
	}
}
