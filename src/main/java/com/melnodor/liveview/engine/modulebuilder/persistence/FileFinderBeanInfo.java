/*
 * Describes FileFinder's editable parameters to the operator framework as property descriptors:
 * the base directory, the switch for generated file names, and the log level. Each descriptor is
 * tied to FileFinder by property name, so each name must match a getter and setter pair on that
 * class.
 */
package com.melnodor.liveview.engine.modulebuilder.persistence;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * Bean Info for the File finder operator. "Parameterizable" interface.
 */

public class FileFinderBeanInfo extends SBSimpleBeanInfo {

    /**
     * Must match FileFinder's setUseGeneratedFilenames and getUseGeneratedFilenames, because the
     * descriptor finds those accessors from this name.
     */
    public static final String GENERATE_FILENAME_NAME = "useGeneratedFilenames";
    /**
     * Tied to FileFinder's setLogLevel and getLogLevel. The enum descriptor limits the choices to
     * the Operator.LogLevel constants.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    /**
     * Returns the PropertyDescriptors.
     * @return PropertyDescriptor[] properties
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

        // Only the base directory has no optional() call, so it is the one parameter the user must
        // fill in. The array order is the order in which the descriptors are returned.
        SBPropertyDescriptor [] properties = { 
                new SBPropertyDescriptor("baseDirectory", FileFinder.class)
                .displayName("Base Directory")
                .description("")
                .description("If using generated names, this is a directory path. If not, this is a file path."),
                new SBPropertyDescriptor(GENERATE_FILENAME_NAME, FileFinder.class)
                .displayName("Use generated file name")
                .description("If checked the db files will named based on the operator runtime path and using the Path Name as the directory in which the files will be placed.")
                .optional(),

                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, FileFinder.class, Operator.LogLevel.class)
                .displayName("Log Level")
                .description("Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value.")
                .optional()
        };  
        return properties;
    }
}
