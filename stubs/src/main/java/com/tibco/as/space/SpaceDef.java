/*
 * Stand-in for the data grid's definition of a space: its name, fields and key.
 */
package com.tibco.as.space;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SpaceDef {
    public enum SpaceState {
        INITIAL, READY, SUSPENDED
    }

    private final String name;
    private final Map<String, FieldDef> fields = new LinkedHashMap<>();
    private KeyDef keyDef;

    private SpaceDef(String name) { this.name = name; }

    public static SpaceDef create(String name) { return new SpaceDef(name); }

    public SpaceDef putFieldDef(FieldDef field) { fields.put(field.getName(), field); return this; }

    public SpaceDef setKeyDef(KeyDef keyDef) { this.keyDef = keyDef; return this; }

    public String getName() { return name; }

    public FieldDef getFieldDef(String name) { return fields.get(name); }

    public Collection<FieldDef> getFieldDefs() { return new ArrayList<>(fields.values()); }

    /** The key; all the fields when none was set. */
    public KeyDef getKeyDef() {
        return keyDef != null ? keyDef : KeyDef.create(fields.keySet().toArray(new String[0]));
    }
}
