/*
 * One part of an IR node: a value with the location it was declared at.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

public class IrValue<T> {
    private T value;
    private Location location = Location.NOWHERE;

    public T get() { return value; }

    public void set(T value) { this.value = value; }

    public void setLocation(LocatedItem location) { this.location = location.getLocation(); }
}
