/*
 * Stand-in for the engine's descriptor of an operator property whose value is an expression; the
 * host evaluates it (here: a literal, quotes removed) before setting the property.
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

public class SBExpressionPropertyDescriptor extends SBPropertyDescriptor {
    public SBExpressionPropertyDescriptor(String propertyName, Class<?> beanClass, int flags)
            throws IntrospectionException {
        super(propertyName, beanClass);
    }
}
