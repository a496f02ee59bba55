/*
 * Stand-in for the engine's source location: a line and column (1-based) in expression or query
 * text; NOWHERE when unknown.
 */
package com.melnodor.sb.util;

import java.util.Arrays;
import java.util.Collection;

public class Location implements LocatedItem {
    public static final Location NOWHERE = new Location(0, 0);

    private final int line;
    private final int column;

    public Location(int line, int column) {
        this.line = line;
        this.column = column;
    }


    public boolean isNowhere() { return line <= 0; }

    @Override
    public Location getLocation() { return this; }

    /** The first known location of the items (the start of the text they span together). */
    public static Location superSet(Collection<? extends LocatedItem> items) {
        Location best = NOWHERE;
        for (LocatedItem item : items) {
            Location l = item == null ? null : item.getLocation();
            if (l != null && !l.isNowhere() && (best.isNowhere() || l.line < best.line
                    || (l.line == best.line && l.column < best.column))) {
                best = l;
            }
        }
        return best;
    }

    public static Location superSet(LocatedItem... items) {
        return superSet(Arrays.asList(items));
    }

    @Override
    public String toString() {
        return isNowhere() ? "" : "line " + line + ", column " + column;
    }
}
