/*
 * Serves plugin content from a jar archive held open for the plugin's lifetime: parse opens it
 * before the descriptor is read, getContentsURL looks entries up in it, and stop closes it.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Plugin from a jar file.
 *
 */
public class PluginAsJar extends Plugin {

    /**
     * Assigned from parse during the superclass constructor; an initializer here would run
     * afterwards and reset it to null.
     */
    private JarFile sourceAsJar;

    PluginAsJar(final File source) throws InvalidPluginException {
        super(source);
    }

    @Override
    protected void parse() throws InvalidPluginException {
        try {
            // Must be opened before super.parse, which reads plugin.json through getContentsURL.
            sourceAsJar = new JarFile(source);
            super.parse();
        } catch (InvalidPluginException e) {
            try {
                sourceAsJar.close();
            } catch (IOException ignore) {
            }
            throw e;
        } catch (IOException e) {
            throw new InvalidPluginException(String.format("cannot read %s as a jar", source.getAbsolutePath()));
        }
    }

    @Override
    public URL getContentsURL(String name) throws MalformedURLException {
        JarEntry entry = sourceAsJar.getJarEntry(name);
        if (entry == null) {
            return null;
        }
        // Builds a URL such as jar:file:/opt/plugins/chart.jar!/js/main.js, which the standard jar
        // URL handler can open.
        String sourceURL = source.toURI().toURL().toExternalForm();
        return new URL(String.format("jar:%s!/%s", sourceURL, name));
    }

    @Override
    public void stop() {
        try {
            sourceAsJar.close();
        } catch (IOException ignore) {
        }
        super.stop();
    }
}
