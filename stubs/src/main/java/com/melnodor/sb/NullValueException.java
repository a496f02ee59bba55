/*
 * Stand-in for the engine's exception of this name.
 */
package com.melnodor.sb;

public class NullValueException extends TupleException {
    private static final long serialVersionUID = 1L;

    public NullValueException(String message) { super(message); }
}
