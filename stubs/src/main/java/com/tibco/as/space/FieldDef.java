/*
 * Stand-in for the data grid's definition of a field of a space: its name and type.
 */
package com.tibco.as.space;

public final class FieldDef {
    public enum FieldType {
        BLOB, BOOLEAN, CHAR, DATETIME, DOUBLE, FLOAT, INTEGER, LONG, SHORT, STRING
    }

    private final String name;
    private final FieldType type;

    private FieldDef(String name, FieldType type) {
        this.name = name;
        this.type = type;
    }

    public static FieldDef create(String name, FieldType type) { return new FieldDef(name, type); }

    public String getName() { return name; }

    public FieldType getType() { return type; }
}
