/*
 * Stand-in for the engine's exception of this name.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;

public class ModuleNotFoundException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public ModuleNotFoundException(String message) { super(message); }
}
