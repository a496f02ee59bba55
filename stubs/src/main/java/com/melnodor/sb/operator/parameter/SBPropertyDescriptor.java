/*
 * Stand-in for the engine's descriptor of one operator property: a bean property (getter and
 * setter found by name) with a display name and a description. The optional flag and the editor
 * hints serve only an operator designer, which the stand-in has not: they are taken, not kept.
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class SBPropertyDescriptor extends PropertyDescriptor {
    public SBPropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
    }

    public SBPropertyDescriptor displayName(String name) {
        setDisplayName(name);
        return this;
    }

    public SBPropertyDescriptor description(String description) {
        setShortDescription(description);
        return this;
    }

    public SBPropertyDescriptor optional() {
        return this;
    }

    public SBPropertyDescriptor setUIHints(UIHints hints) {
        return this;
    }
}
