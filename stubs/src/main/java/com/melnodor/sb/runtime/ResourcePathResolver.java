/*
 * Stand-in for the engine's resolver of its own modules and resources: the folders of the
 * operator resource search path, then the class path (a module packed in a jar is copied to a
 * temporary file).
 */
package com.melnodor.sb.runtime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import com.melnodor.sb.StreamBaseException;

public class ResourcePathResolver implements ModuleResolver, OperatorResourceResolver {
    private final List<File> searchPath = new ArrayList<>();

    @Override
    public List<File> getOperatorResourceSearchPath() {
        return searchPath;
    }

    @Override
    public File findModuleFile(String name) throws StreamBaseException {
        try {
            return new FileModuleLocator(searchPath).findModuleFile(name);
        } catch (ModuleNotFoundException e) {
            URL url = Thread.currentThread().getContextClassLoader().getResource(name);
            if (url == null) {
                throw new ModuleNotFoundException("module " + name + " not found in " + searchPath + " nor on the class path");
            }
            try {
                if ("file".equals(url.getProtocol())) {
                    return new File(url.toURI());
                }
                File copy = File.createTempFile("module", "-" + new File(url.getPath()).getName());
                copy.deleteOnExit();
                try (InputStream in = url.openStream()) {
                    Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return copy;
            } catch (IOException | URISyntaxException x) {
                throw new StreamBaseException("cannot read module " + url + ": " + x.getMessage(), x);
            }
        }
    }
}
