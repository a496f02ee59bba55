/*
 * Stand-in for the engine's located string: a string with the location it was read at.
 */
package com.melnodor.sb.util;

public class LocatedString implements LocatedItem, CharSequence {
    private final String string;
    private final Location location;

    public LocatedString(String string, Location location) {
        this.string = string;
        this.location = location == null ? Location.NOWHERE : location;
    }

    public static LocatedString wrap(String string) {
        return new LocatedString(string, Location.NOWHERE);
    }

    public static LocatedString wrap(String string, Location location) {
        return new LocatedString(string, location);
    }

    public String getString() { return string; }

    @Override
    public Location getLocation() { return location; }

    @Override
    public int length() { return string.length(); }

    @Override
    public char charAt(int index) { return string.charAt(index); }

    @Override
    public CharSequence subSequence(int start, int end) { return string.subSequence(start, end); }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocatedString && string.equals(((LocatedString) o).string);
    }

    @Override
    public int hashCode() { return string.hashCode(); }

    @Override
    public String toString() { return string; }
}
