/*
 * Describes the four configurable properties of StackWriter (path, flush interval,
 * generated-file-name flag and page size) as SBPropertyDescriptor entries, each with a display
 * name. All but page size also get help text. The constants hold the property name strings so
 * other code can refer to the same keys, and only the generated-filename flag is marked optional.
 */
package com.melnodor.liveview.engine.stackrw;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * BeanInfo describing the StackWriter
 */
public class StackWriterBeanInfo extends SBSimpleBeanInfo {
    /**
     * Each name is paired with StackWriter.class when its descriptor is built below, so a renamed
     * constant changes which StackWriter property the descriptor refers to.
     */
    public static final String FLUSH_INTERVAL_NAME = "flushInterval";
    public static final String FILENAME_NAME = "filename";
    public static final String PAGE_SIZE_NAME = "pageSizeKB";
    public static final String GENERATE_FILENAME_NAME = "useGeneratedFilenames";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

        // Descriptors are returned in array order: path, flush interval, generated-name flag, then
        // page size, which carries a display name but no description.
        SBPropertyDescriptor[] properties =
            new SBPropertyDescriptor[] {
                new SBPropertyDescriptor(FILENAME_NAME,
                                         StackWriter.class)
                    .displayName("Path Name")
                    .description("")
                    .description("If using generated names, this is a directory path. If not, this is a file path."),
                new SBPropertyDescriptor(FLUSH_INTERVAL_NAME,
                                         StackWriter.class)
                    .displayName("Flush Interval, in milliseconds")
                    .description("Zero means never force flush"),
                new SBPropertyDescriptor(GENERATE_FILENAME_NAME,
                                         StackWriter.class)
                    .displayName("Use generated file name")
                    .description("If checked the db files will named based on the operator runtime path and using the Path Name as the directory in which the files will be placed.")
                    .optional(),
                new SBPropertyDescriptor(PAGE_SIZE_NAME,
                                         StackWriter.class)
                    .displayName("Page Size (KB)")
            };
        return properties;
    }
}
