/*
 * Stand-in for the engine's descriptor of one operator property: a bean property (getter and
 * setter found by name) with a display name, a description and an optional flag.
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class SBPropertyDescriptor extends PropertyDescriptor {
    private boolean optional;
    private UIHints uiHints;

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
        optional = true;
        return this;
    }

    public SBPropertyDescriptor setUIHints(UIHints hints) {
        uiHints = hints;
        return this;
    }
}
