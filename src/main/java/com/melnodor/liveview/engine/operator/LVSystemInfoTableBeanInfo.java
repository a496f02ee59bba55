/*
 * Declares an empty property list, so bean introspection gives LVSystemInfoTable no configurable
 * properties in the property editor.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

public class LVSystemInfoTableBeanInfo extends SBSimpleBeanInfo {
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() {
        SBPropertyDescriptor[] sbfields = new SBPropertyDescriptor[0]; 

        return sbfields;
    }
}
