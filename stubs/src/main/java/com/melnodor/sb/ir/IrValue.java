/*
 * Stand-in for the engine's part of an IR node: a value, and the location it was declared at,
 * which nothing here reads, so it is not kept.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.util.LocatedItem;

public class IrValue<T> {
    private T value;

    public T get() { return value; }

    public void set(T value) { this.value = value; }

    public void setLocation(LocatedItem location) { }
}
