/*
 * Stand-in for the engine's exception of this name.
 */
package com.melnodor.sb;

public class StreamBaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public StreamBaseException(String message) { super(message); }
    public StreamBaseException(Throwable cause) { super(cause); }
    public StreamBaseException(String message, Throwable cause) { super(message, cause); }
}
