/*
 * Stand-in for the engine's intermediate representation of schema declarations (as in function
 * literals): nodes that know their location, with property-like parts.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

public abstract class Ir implements LocatedItem {
    private final Location location;

    protected Ir(LocatedItem location) {
        this.location = location == null ? Location.NOWHERE : location.getLocation();
    }

    @Override
    public Location getLocation() { return location; }
}
