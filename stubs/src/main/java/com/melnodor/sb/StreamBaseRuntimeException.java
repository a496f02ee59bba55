/*
 * Stand-in for the engine's exception of this name.
 */
package com.melnodor.sb;

public class StreamBaseRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StreamBaseRuntimeException(String message) { super(message); }
    public StreamBaseRuntimeException(Throwable cause) { super(cause); }
    public StreamBaseRuntimeException(String message, Throwable cause) { super(message, cause); }
}
