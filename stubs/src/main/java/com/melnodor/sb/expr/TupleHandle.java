/*
 * Stand-in for the engine's tuple handle: names one input tuple of an expression.
 */
package com.melnodor.sb.expr;

public class TupleHandle {
    private final String name;

    public TupleHandle(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
