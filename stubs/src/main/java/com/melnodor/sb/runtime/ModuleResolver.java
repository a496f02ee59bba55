/*
 * Stand-in for the engine's module resolver: finds the file of a module (an application, an
 * interface, a configuration file) by its file name or its dotted module name.
 */
package com.melnodor.sb.runtime;

import java.io.File;

import com.melnodor.sb.StreamBaseException;

public interface ModuleResolver {

    /** @throws ModuleNotFoundException when no file of that name is found */
    File findModuleFile(String name) throws StreamBaseException;
}
