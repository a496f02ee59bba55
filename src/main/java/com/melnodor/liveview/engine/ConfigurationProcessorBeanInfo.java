/*
 * Returns an empty descriptor array, so the operator described here exposes no configurable
 * properties.
 */
package com.melnodor.liveview.engine;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

public class ConfigurationProcessorBeanInfo  extends SBSimpleBeanInfo
{
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
    {
        final SBPropertyDescriptor[] descriptors =
            {
             
             
            };
        return descriptors;
    }
}
