/*
 * Stand-in for the engine's import of a module into an application.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

public class Import {
    private final LocatedString from;

    Import(LocatedString from) {
        this.from = from;
    }

    /** The module imported from. */
    public LocatedString getFileFrom() { return from; }
}
