/*
 * Stand-in for the engine's module parse context: how deep imports of modules may nest.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;

public class ModuleParseContext {
    private final int depth;

    public ModuleParseContext(int depth) {
        this.depth = depth;
    }

    ModuleParseContext nested(String module) throws StreamBaseException {
        if (depth <= 0) {
            throw new StreamBaseException("imports nest too deep at module " + module);
        }
        return new ModuleParseContext(depth - 1);
    }
}
