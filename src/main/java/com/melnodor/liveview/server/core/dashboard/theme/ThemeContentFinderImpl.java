/*
 * Serves files from the theme plugin that PluginsLoader returns, and falls back to bundled empty
 * resources for a few fixed file names. The constructor fills the fallback map once. Each find
 * call asks the theme plugin first, and uses the map only when there is no theme plugin or the
 * plugin gives no URL for the path.
 */
package com.melnodor.liveview.server.core.dashboard.theme;

import com.melnodor.liveview.server.core.dashboard.LVWebCustomContentFinder;
import com.melnodor.liveview.server.core.dashboard.plugins.Plugin;
import com.melnodor.liveview.server.core.dashboard.plugins.PluginsLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

public class ThemeContentFinderImpl implements LVWebCustomContentFinder {
    
    /**
     * Keys must match the whole path string, so theme.css matches but a path with a folder in
     * front of it does not.
     */
    private Map<String, URL> missingContentEquivalents;
    
    public ThemeContentFinderImpl() {
        missingContentEquivalents = new HashMap<>();
        //if content is missing for theme.css or branding.css, we default to an empty CSS, and for branding.js
        //to an empty script
        URL emptyCSSURL = getClass().getResource("empty.css");
        // getResource looks up these names next to this class's package, and a missing resource
        // stores null, which find would then return.
        missingContentEquivalents.put("theme.css", emptyCSSURL);
        missingContentEquivalents.put("branding.css", emptyCSSURL);
        missingContentEquivalents.put("branding.js", getClass().getResource("empty.js"));
    }

    @Override
    public URL find(ServletContext context, String path) throws MalformedURLException {
        try {
            URL contentsURL = null;
            Plugin plugin = PluginsLoader.getInstance().getThemePlugin();
            if(plugin != null) {
                contentsURL = plugin.getContentsURL(path);
            }
            if(contentsURL == null && missingContentEquivalents.containsKey(path)) {
                return missingContentEquivalents.get(path);
            } else {
                //note that contentURL can be null, in which case we will send a 404
                return contentsURL;
            }
        } catch (MalformedURLException e) {
            throw e;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
