/*
 * Describes the configurable properties of StackReader as an array of eight property descriptors,
 * each giving a display name and description. The name constants are also used by StackReader's
 * typecheck when it raises a property error, so the error points at the matching property. All
 * descriptors except Schema are marked optional.
 */
package com.melnodor.liveview.engine.stackrw;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class StackReaderBeanInfo extends SBSimpleBeanInfo{
    /**
     * Each name must match a getter/setter pair on StackReader under bean naming rules, so
     * "FileName" binds to getFileName/setFileName and "keyField" to getKeyField/setKeyField;
     * renaming one side alone breaks the binding.
     */
    public static final String FILE_NAME_PROPERTY_NAME = "FileName";
    public static final String PERIOD_PROPERTY_NAME = "Period";
    public static final String START_CONTROL_PORT_PROPERTY_NAME = "StartControlPort";
    public static final String START_EVENT_PORT_PROPERTY_NAME = "StartEventPort";
    public static final String SCHEMA_PROPERTY_NAME = "Schema";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    public static final String KEY_FIELD_PROPERTY_NAME = "keyField";
    public static final String SEQ_FIELD_PROPERTY_NAME = "seqField";
    
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException{
        // FileName is optional here because StackReader's typecheck only requires it when the
        // control port is off. Schema is left required because typecheck rejects a schema with no
        // fields. The log level uses an enum descriptor over Operator.LogLevel, so only that
        // enum's values can be chosen.
        SBPropertyDescriptor[] p = { 
                new ResourceFilePropertyDescriptor(FILE_NAME_PROPERTY_NAME,StackReader.class).optional().
                        displayName("File Name").description("The name of the binary file to read, without any path"), 
                new SBPropertyDescriptor(PERIOD_PROPERTY_NAME, StackReader.class).optional().displayName("Period").
                        description("The time, in milliseconds, to wait between the processing of records"), 
                new SBPropertyDescriptor(START_CONTROL_PORT_PROPERTY_NAME, StackReader.class).optional().
                		displayName("Start Control Port").description("Whether to have a control input port that (re-)reads the file when a tuple is received on that port"),
                new SBPropertyDescriptor(START_EVENT_PORT_PROPERTY_NAME, StackReader.class).optional().
                		displayName("Start Event Port").description("Whether to have an event output port that indicates when each file is opened and closed"),    
                new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME, StackReader.class).displayName("Schema").
                        description("The output schema of this adapter"),
                new SBPropertyDescriptor(KEY_FIELD_PROPERTY_NAME, StackReader.class).optional().displayName("Key field").
                        description("only the first value for a given key will be emitted"),
                new SBPropertyDescriptor(SEQ_FIELD_PROPERTY_NAME, StackReader.class).optional().displayName("Sequence field").
				        description("The field in the tuple that represents the sequence number"),
				new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, StackReader.class, Operator.LogLevel.class).optional().
				        displayName("Log Level").description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value."),
            };  
        return p;
    }

}
