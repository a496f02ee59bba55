/*
 * Stand-in for the engine's descriptor of an operator property that names a resource file.
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

public class ResourceFilePropertyDescriptor extends SBPropertyDescriptor {

    public ResourceFilePropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
    }
}
