package com.melnodor.liveview.server.core.dashboard.plugins;

/**
 * A contribution declared by a plugin: the id under which cards keep its configurations, and the
 * ids whose configurations it takes over.
 */
public class ContributionCfg {

    private String id;
    private String[] replaces = new String[0];

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String[] getReplaces() {
        return replaces;
    }

    public void setReplaces(String[] replaces) {
        this.replaces = replaces;
    }
}
