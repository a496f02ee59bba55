/*
 * Exposes one optional property, extraArgs, to the operator's property editor under the label
 * "Extra Sbargen arguments". Bean introspection binds it through InProcessSbargen's
 * getExtraArgs/setExtraArgs pair, so the names must match.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class InProcessSbargenBeanInfo extends SBSimpleBeanInfo {
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

        SBPropertyDescriptor extraArgsProp = new SBPropertyDescriptor("extraArgs", InProcessSbargen.class)
                .displayName("Extra Sbargen arguments")
                .description("")
                .optional();
        
        SBPropertyDescriptor[] sbfields = { extraArgsProp };

        return sbfields;
    }
}
