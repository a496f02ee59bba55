/*
 * Stand-in for the data grid's key of a space: the fields whose values tell its tuples apart.
 */
package com.tibco.as.space;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class KeyDef {
    private final List<String> fieldNames;

    private KeyDef(List<String> fieldNames) { this.fieldNames = fieldNames; }

    public static KeyDef create(String... fieldNames) { return new KeyDef(Arrays.asList(fieldNames)); }

    public Collection<String> getFieldNames() { return fieldNames; }
}
