/*
 * Stand-in for the engine's exception of this name.
 */
package com.melnodor.sb;

public class TupleException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public TupleException(String message) { super(message); }
}
