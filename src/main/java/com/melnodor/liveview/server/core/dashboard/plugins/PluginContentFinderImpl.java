/*
 * Maps a path of the form pluginName/entry to a URL inside the plugin that PluginsLoader knows by
 * that name. A null path, a path without a slash or an unknown plugin all give null.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import com.melnodor.liveview.server.core.dashboard.LVWebCustomContentFinder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

public class PluginContentFinderImpl implements LVWebCustomContentFinder {

    @Override
    public URL find(ServletContext context, String path) throws MalformedURLException {
        try {
            if(path == null) {
                return null;
            }
            // Only the first slash splits the path, so samples-js.jar/img/view.png gives the
            // plugin samples-js.jar and the entry img/view.png.
            int idx = path.indexOf("/");
            if(idx == -1) {
                return null;
            }
            String pluginName = path.substring(0, idx);
            String pluginContentEntry = path.substring(idx+1, path.length());
            Plugin plugin = PluginsLoader.getInstance().getPlugin(pluginName);
            if(plugin == null) {
                return null;
            }
            return plugin.getContentsURL(pluginContentEntry);
        } catch (MalformedURLException e) {
            throw e;
        } catch (IOException e) {
            // Other I/O failures are wrapped unchecked because the interface declares only
            // MalformedURLException.
            throw new RuntimeException(e);
        }
    }

}
