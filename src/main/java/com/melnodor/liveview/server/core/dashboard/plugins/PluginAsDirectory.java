/*
 * Serves plugin content from an unpacked folder, resolving each entry name against the folder and
 * returning a file URL only for an existing, readable file that stays inside it.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Plugin implementation from an exploded directory.
 */
class PluginAsDirectory extends Plugin {

    PluginAsDirectory(final File source) throws InvalidPluginException {
        super(source);
    }

    @Override
    public URL getContentsURL(String name) throws MalformedURLException {
        File child = new File(source, name);
        if (!isWithinSource(child)) {
            return null;
        }
        if (!child.exists()) {
            return null;
        } else if (!child.canRead()) {
            return null;
        }
        return child.toURI().toURL();
    }

    /**
     * Both paths are made absolute and normalised before comparing, so a name such as
     * "../other/plugin.json" resolves outside the folder and is refused; a name the file system
     * cannot turn into a path also counts as outside.
     */
    private boolean isWithinSource(File child) {
        try {
            Path base = source.toPath().toAbsolutePath().normalize();
            Path target = child.toPath().toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

}
