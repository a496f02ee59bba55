/*
 * Stand-in for the engine's version constants.
 */
package com.melnodor.sb.util;

public class Version {
    public static final String VERSION = "10.6";
    public static final String VERSION_STRING = VERSION + ".0";
    public static final String INFO_LINE = "engine stand-in " + VERSION_STRING;

    private Version() {
    }
}
