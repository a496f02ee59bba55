/*
 * Plain holder for the values of plugin.json: each field has a getter and a setter, so a JSON
 * mapper can fill it and write it back. Serializing leaves out any field that is still null, such
 * as a plugin that declares no dependencies.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * POJO read from a plugin's META-INF/plugin.json: its name, its module, its static contents and its
 * dependencies.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PluginConfiguration {
    private String name;
    private WebResourcePackage module;
    /**
     * The arrays are kept and returned as given, not copied, so a change to a returned array
     * changes this configuration.
     */
    private WebResourcePackage[] staticContents;
    private WebResourcePackage[] dependencies;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public WebResourcePackage getModule() {
        return module;
    }

    public void setModule(WebResourcePackage module) {
        this.module = module;
    }

    public WebResourcePackage[] getStaticContents() {
        return staticContents;
    }

    public void setStaticContents(WebResourcePackage[] staticContents) {
        this.staticContents = staticContents;
    }

    public WebResourcePackage[] getDependencies() {
        return dependencies;
    }

    public void setDependencies(WebResourcePackage[] dependencies) {
        this.dependencies = dependencies;
    }
}
