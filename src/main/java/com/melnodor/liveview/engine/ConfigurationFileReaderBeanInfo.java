/*
 * Describes the configurable properties of ConfigurationFileReader to the host framework: the
 * configuration folder, the optional control port switch and the two schema properties.
 */
package com.melnodor.liveview.engine;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * Property descriptors of the configuration file reader
 */
public class ConfigurationFileReaderBeanInfo  extends SBSimpleBeanInfo
{
    /**
     * Must match the reader's getStartControlPort and setStartControlPort bean property; it is
     * marked optional, and the reader's constructor sets it to false.
     */
    public static final String START_CONTROL_PORT_PROPERTY_NAME = "StartControlPort";
    
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        final SBPropertyDescriptor[] descriptors =
            {
                new SBPropertyDescriptor("baseFolder", ConfigurationFileReader.class).displayName("Configuration folder").description(""),
                new SBPropertyDescriptor(START_CONTROL_PORT_PROPERTY_NAME, ConfigurationFileReader.class).optional().displayName("Start Control Port").description("Whether to have a control input port that (re-)reads the file when a tuple is received on that port"),
                new SBPropertyDescriptor("schema0", ConfigurationFileReader.class),
                new SBPropertyDescriptor("schema1", ConfigurationFileReader.class),
            };
        return descriptors;
    }
}
