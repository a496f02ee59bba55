/*
 * Maps request paths of the form plugins/<pluginName>/<entry> to content URLs inside the loaded
 * plugin of that name, the same form Plugin.createDeployableURLs writes into deployment
 * configurations. canHandle and convert both strip one leading and one trailing slash before
 * testing the prefix.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import com.melnodor.liveview.server.core.dashboard.LVWebContentProvider;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

/**
 * LVWebContentURLTransformer that handle requests prefixed by "plugins/".
 */
public class PluginContentURLTransformer implements LVWebContentProvider.LVWebContentURLTransformer {

    public PluginContentURLTransformer() {
    }

    @Override
    public boolean canHandle(String path) {
        path = escapePath(path);
        return path.startsWith("plugins/");
    }

    /**
     * Removes only one slash at each end; "/plugins/chart/" becomes "plugins/chart".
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

    @Override
    public URL convert(ServletContext context, String path) throws MalformedURLException {
        path = escapePath(path);
        if (path.startsWith("plugins/")) {
            return getPluginContent(path.substring("plugins/".length()));
        } else {
            return null;
        }
    }

    /**
     * Splits at the first slash: "chart/js/main.js" gives plugin "chart" and entry "js/main.js". A
     * path with no slash, an unknown plugin name, or an entry the plugin cannot find all give
     * null.
     */
    protected URL getPluginContent(String path) throws MalformedURLException {
        int idx = path.indexOf("/");
        if (idx != -1) {
            String pluginName = path.substring(0, idx);
            String pluginContentEntry = path.substring(idx + 1, path.length());
            Plugin plugin = PluginsLoader.getInstance().getPlugin(pluginName);
            if (plugin != null) {
                return plugin.getContentsURL(pluginContentEntry);
            }
        }
        return null;
    }

}
