package com.melnodor.liveview.server.core.plugin;

import com.melnodor.liveview.client.LiveViewException;

/**
 * Lets a plugin provide its own schema descriptions.
 */
public interface MetadataProvider {
    /**
     * Return a json representation of the schemas supported by this plugin.
     * 
     * @return json representation of the schemas supported by this plugin
     * @throws LiveViewException error generating the metadata.
     */
    public String getMetadata() throws LiveViewException;
}
