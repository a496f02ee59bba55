/*
 * Stand-in for the engine's error for a resource that an operator asks for and that is not there.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

public class ResourceNotFoundException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
