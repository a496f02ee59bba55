/*
 * Stand-in for the engine's bean info base class of operator properties: the engine reads the
 * property descriptors from it to know which bean properties an operator has.
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public abstract class SBSimpleBeanInfo extends SimpleBeanInfo {

    public abstract SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException;

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            return getPropertyDescriptorsChecked();
        } catch (IntrospectionException e) {
            throw new IllegalStateException(getClass().getName() + ": " + e.getMessage(), e);
        }
    }
}
