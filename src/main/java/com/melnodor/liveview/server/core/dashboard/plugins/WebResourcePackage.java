/*
 * Holds the core and addon path lists of one resource package, both as read from plugin.json and
 * as rewritten for deployment.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * POJO that describes a web resources package.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class WebResourcePackage {
    /**
     * Null lists are left out of serialised JSON by the class's NON_NULL setting.
     */
    private String[] core;
    private String[] addons;

    public final String[] getCore() {
        return core;
    }

    public final void setCore(String[] core) {
        this.core = core;
    }

    public final String[] getAddons() {
        return addons;
    }

    public final void setAddons(String[] addons) {
        this.addons = addons;
    }
}
