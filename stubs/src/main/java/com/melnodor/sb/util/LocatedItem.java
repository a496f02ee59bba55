/*
 * Stand-in for the engine's located item: anything that knows where in the source text it came
 * from.
 */
package com.melnodor.sb.util;

public interface LocatedItem {
    Location getLocation();
}
