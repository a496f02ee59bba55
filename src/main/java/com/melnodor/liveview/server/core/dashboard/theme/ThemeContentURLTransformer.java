/*
 * Resolves request paths under "theme/" to content from the theme plugin that PluginsLoader
 * currently holds. canHandle and convert both normalize the path with escapePath first, so
 * "/theme/css/a.css/" and "theme/css/a.css" are treated alike. convert then drops the first
 * segment and asks the theme plugin for the rest, returning null when the path is outside "theme/"
 * or no theme plugin is loaded.
 */
package com.melnodor.liveview.server.core.dashboard.theme;

import com.melnodor.liveview.server.core.dashboard.LVWebContentProvider;
import com.melnodor.liveview.server.core.dashboard.plugins.Plugin;
import com.melnodor.liveview.server.core.dashboard.plugins.PluginsLoader;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

public class ThemeContentURLTransformer implements LVWebContentProvider.LVWebContentURLTransformer {

    public boolean canHandle(String path) {
        path = escapePath(path);
        if (path.startsWith("theme/")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes at most one leading and one trailing slash, so "//x" becomes "/x".
     */
    protected String escapePath(String path) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    public URL convert(ServletContext context, String path) throws MalformedURLException {
        path = escapePath(path);
        if (path.startsWith("theme/")) {
            return getThemePluginContent(path);
        } else {
            return null;
        }

    }

    protected URL getThemePluginContent(String path) throws MalformedURLException {
        int idx = path.indexOf("/");

        if (idx != -1) {
            // The first slash separates "theme" from the entry, e.g. "theme/css/a.css" yields
            // "css/a.css".
            String pluginContentEntry = path.substring(idx + 1, path.length());
            Plugin plugin = PluginsLoader.getInstance().getThemePlugin();
            if (plugin != null) {
                return plugin.getContentsURL(pluginContentEntry);
            }
        }

        return null;
    }

}
