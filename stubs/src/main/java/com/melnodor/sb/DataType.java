/*
 * Stand-in for the engine's data type enumeration (the engine itself is not part of this project).
 */
package com.melnodor.sb;

import java.util.Locale;

public enum DataType {
    BOOL, INT, LONG, DOUBLE, STRING, TIMESTAMP, BLOB, LIST, TUPLE, CAPTURE, FUNCTION;

    /** The name the query language uses, e.g. "long". */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getSSQLName() {
        return getName();
    }

    @Override
    public String toString() {
        return getName();
    }
}
