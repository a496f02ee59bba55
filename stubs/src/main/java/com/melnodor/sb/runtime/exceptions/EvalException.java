/*
 * Stand-in for the engine's evaluation error: an expression could not compute its value (division
 * by zero, a bad conversion, a missing field).
 */
package com.melnodor.sb.runtime.exceptions;

import com.melnodor.sb.StreamBaseException;

public class EvalException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public EvalException(String message) {
        super(message);
    }

    public EvalException(String message, Throwable cause) {
        super(message, cause);
    }
}
