/*
 * Stand-in for the engine's exception of this name.
 */
package com.melnodor.sb;

public class NullValueException extends TupleException {
    private static final long serialVersionUID = 1L;

    public NullValueException() { super(); }
    public NullValueException(String message) { super(message); }
    public NullValueException(Throwable cause) { super(cause); }
    public NullValueException(String message, Throwable cause) { super(message, cause); }
}
