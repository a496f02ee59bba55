/*
 * Stand-in for the engine's descriptor of an operator property that takes the constants of a Java
 * enum.
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

public class JavaEnumPropertyDescriptor extends SBPropertyDescriptor {
    private final Class<? extends Enum<?>> enumClass;

    public JavaEnumPropertyDescriptor(String propertyName, Class<?> beanClass, Class<? extends Enum<?>> enumClass)
            throws IntrospectionException {
        super(propertyName, beanClass);
        this.enumClass = enumClass;
    }
}
