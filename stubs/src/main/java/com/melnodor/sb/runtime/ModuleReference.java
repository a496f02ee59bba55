/*
 * Stand-in for the engine's reference from an application to a module it runs.
 */
package com.melnodor.sb.runtime;

public class ModuleReference {
    private final String fileName;

    ModuleReference(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() { return fileName; }
}
