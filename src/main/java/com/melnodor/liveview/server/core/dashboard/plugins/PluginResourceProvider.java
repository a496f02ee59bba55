/*
 * Exposes GET plugins, returning the deployment configuration of every loaded plugin, the theme
 * plugin included, as a JSON array in the loader's map order.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

/**
 * REST endpoint to access list of plugins.
 */
@Component
@Path("plugins")
public class PluginResourceProvider {

    @GET
    @Produces("application/json")
    public Response getAllPlugins() {
        Collection<Plugin> plugins = PluginsLoader.getInstance().getPlugins();
        PluginConfiguration[] pluginConfigurations = new PluginConfiguration[plugins.size()];
        int i = 0;
        for (Plugin plugin : plugins) {
            pluginConfigurations[i++] = plugin.getConfiguration();
        }
        // With no plugins the response is 200 with no body rather than an empty array.
        if (pluginConfigurations.length == 0) {
            return Response.ok().build();
        } else {
            return Response.ok(pluginConfigurations).build();
        }
    }
}
