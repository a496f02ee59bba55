/*
 * Stand-in for the engine's typecheck error: an operator rejects its input schemas or properties.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

public class TypecheckException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public TypecheckException(String message) {
        super(message);
    }

    public TypecheckException(Throwable cause) {
        super(cause);
    }

    public TypecheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
