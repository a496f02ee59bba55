/*
 * Stand-in for the engine's module locator over folders. A name is looked up as a file name in
 * each folder; a dotted module name without extension (lvinterfaces.ItemsSchemas) as a path
 * (lvinterfaces/ItemsSchemas) with one of the module extensions.
 */
package com.melnodor.sb.runtime;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import com.melnodor.sb.StreamBaseException;

public class FileModuleLocator implements ModuleResolver {
    private static final String[] EXTENSIONS = { ".sbapp", ".sbint", ".ssql" };
    private final List<File> folders;

    public FileModuleLocator(File[] folders) {
        this(Arrays.asList(folders));
    }

    FileModuleLocator(List<File> folders) {
        this.folders = folders;
    }

    @Override
    public File findModuleFile(String name) throws StreamBaseException {
        for (File folder : folders) {
            File f = new File(folder, name);
            if (f.isFile()) {
                return f;
            }
            for (String ext : EXTENSIONS) {
                f = new File(folder, name.replace('.', File.separatorChar) + ext);
                if (f.isFile()) {
                    return f;
                }
            }
        }
        throw new ModuleNotFoundException("module " + name + " not found in " + folders);
    }
}
