/*
 * Stand-in for the engine's wildcard alias "prefix*suffix": each field of a wildcard is renamed to
 * prefix + name + suffix.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

public class StarTarget extends AsTarget {
    private final LocatedString prefix;
    private final LocatedString suffix;

    public StarTarget(Location location) {
        this(location, null, null);
    }

    public StarTarget(Location location, LocatedString prefix, LocatedString suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public LocatedString getName() { return null; }

    String rename(String field) {
        return (prefix == null ? "" : prefix.getString()) + field + (suffix == null ? "" : suffix.getString());
    }

    @Override
    public String toString() { return rename("*"); }
}
