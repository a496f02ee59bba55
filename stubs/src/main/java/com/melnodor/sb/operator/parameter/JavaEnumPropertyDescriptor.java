/*
 * Stand-in for the engine's descriptor of an operator property that takes the constants of a Java
 * enum (the host converts the text by the property's type, so the enum class is not kept).
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

public class JavaEnumPropertyDescriptor extends SBPropertyDescriptor {
    public JavaEnumPropertyDescriptor(String propertyName, Class<?> beanClass, Class<? extends Enum<?>> enumClass)
            throws IntrospectionException {
        super(propertyName, beanClass);
    }
}
