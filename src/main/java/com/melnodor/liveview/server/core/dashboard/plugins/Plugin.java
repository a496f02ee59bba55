/*
 * Loads a web plugin's META-INF/plugin.json, checks it, and derives a deployment configuration
 * whose local resource paths point at the server's plugin route. The constructor fixes the order:
 * parse fills rawConfig through the subclass's getContentsURL, validate checks it, name is taken
 * from it, and generateDeploymentConfiguration rewrites the listed paths. Subclasses supply
 * getContentsURL for their storage and may override parse and stop. Equality and hashing rest only
 * on name and concrete class.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Representation of a web plugin found in the filesystem.
 */
public abstract class Plugin {

    protected File source;
    /**
     * Descriptor as read from plugin.json; generateDeploymentConfiguration builds new arrays and
     * leaves it unchanged.
     */
    protected PluginConfiguration rawConfig;
    private String name;
    /**
     * Descriptor with each local resource path rewritten to plugins/<name>/<path>; this is what
     * getConfiguration returns to clients.
     */
    protected PluginConfiguration configuration;

    /**
     * Create a plugin from given file.
     * 
     * @param source
     *            A File representing the plugin.
     * @throws InvalidPluginException
     *             if there was a problem with the plugin structure.
     */
    Plugin(final File source) throws InvalidPluginException {
        this.source = source;
        // parse and validate run inside this constructor, before any subclass field initializer or
        // constructor body, so overriding methods can rely only on fields they assign themselves,
        // as PluginAsJar does with its jar handle.
        parse();
        validate();
        // name must be set before generateDeploymentConfiguration, because createDeployableURLs
        // puts it into every rewritten path.
        name = rawConfig.getName();
        configuration = generateDeploymentConfiguration();
    }

    protected void parse() throws InvalidPluginException {
        InputStream inputStream = null;
        try {
            // A null URL means the subclass found no readable entry at this fixed location.
            URL contentsURL = getContentsURL("META-INF/plugin.json");
            if (contentsURL == null) {
                throw new InvalidPluginException(String.format(
                        "%s does not contain META-INF/plugin.json", source.getAbsolutePath()));
            }
            inputStream = contentsURL.openStream();
            ObjectMapper mapper = new ObjectMapper();
            // Jackson maps the JSON onto PluginConfiguration; malformed JSON, unmappable fields
            // and read errors each become an InvalidPluginException with the cause attached, so
            // callers handle one exception type.
            rawConfig = mapper.readValue(inputStream, PluginConfiguration.class);
        } catch (JsonParseException e) {
            throw new InvalidPluginException(String.format(
                    "%s does not contain a valid META-INF/plugin.json", source.getAbsolutePath()), e);
        } catch (JsonMappingException e) {
            throw new InvalidPluginException(String.format(
                    "%s does not contain a valid META-INF/plugin.json", source.getAbsolutePath()), e);
        } catch (IOException e) {
            throw new InvalidPluginException(String.format(
                    "%s does not contain a valid META-INF/plugin.json", source.getAbsolutePath()), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new InvalidPluginException(
                            String.format("could not close stream to META-INF/plugin.json in %s",
                                    source.getAbsolutePath()), e);
                }
            }
        }
    }

    /**
     * Rejects a null or whitespace-only name, a missing module, or a module whose core list is
     * absent or empty; static contents, dependencies and addons are optional.
     */
    protected void validate() throws InvalidPluginException {
        if (rawConfig.getName() == null) {
            throw new InvalidPluginException(String.format("Missing name in %s", source.getAbsolutePath()));
        } else if (rawConfig.getName().trim().length() == 0) {
            throw new InvalidPluginException(String.format("Empty/blank name in %s", source.getAbsolutePath()));
        }

        if (rawConfig.getModule() == null) {
            throw new InvalidPluginException(String.format("Missing module definition in %s",
                    source.getAbsolutePath()));
        }
        if (rawConfig.getModule().getCore() == null) {
            throw new InvalidPluginException(String.format("Missing module core definition in %s",
                    source.getAbsolutePath()));
        }
        if (rawConfig.getModule().getCore().length == 0) {
            throw new InvalidPluginException(String.format("Invalid module core definition in %s",
                    source.getAbsolutePath()));
        }

    }

    /**
     * Builds a fresh configuration from rawConfig: the module, and each static content and
     * dependency package when present, is copied with its paths passed through
     * createDeployableURLs. Sections that are null stay null and are omitted when serialised.
     */
    public PluginConfiguration generateDeploymentConfiguration() throws InvalidPluginException {
        PluginConfiguration config = new PluginConfiguration();
        config.setName(rawConfig.getName());
        config.setModule(createDeployablePackage(rawConfig.getModule()));

        if (rawConfig.getStaticContents() != null) {
            // A new array, so rawConfig's own entries are left as read.
            WebResourcePackage[] deployableStaticContent = new WebResourcePackage[rawConfig.getStaticContents().length];
            for (int i = 0; i < rawConfig.getStaticContents().length; i++) {
                deployableStaticContent[i] = createDeployablePackage(rawConfig.getStaticContents()[i]);
            }
            config.setStaticContents(deployableStaticContent);
        }

        if (rawConfig.getDependencies() != null) {
            WebResourcePackage[] deployableDependencies = new WebResourcePackage[rawConfig.getDependencies().length];
            for (int i = 0; i < rawConfig.getDependencies().length; i++) {
                deployableDependencies[i] = createDeployablePackage(rawConfig.getDependencies()[i]);
            }
            config.setDependencies(deployableDependencies);
        }
        return config;
    }

    protected WebResourcePackage createDeployablePackage(WebResourcePackage webResourcePackage)
            throws InvalidPluginException {
        WebResourcePackage deployablePackage = new WebResourcePackage();

        deployablePackage.setCore(createDeployableURLs(webResourcePackage.getCore()));
        deployablePackage.setAddons(createDeployableURLs(webResourcePackage.getAddons()));

        return deployablePackage;
    }

    /**
     * Maps each path to plugins/<name>/<path> when getContentsURL finds it inside this plugin and
     * leaves it as is otherwise. Example: plugin "chart" listing ["js/main.js", "lib/shared.js"],
     * where only js/main.js exists, gives ["plugins/chart/js/main.js", "lib/shared.js"]. A null
     * array returns null.
     */
    private String[] createDeployableURLs(String[] urls) throws InvalidPluginException {
        if (urls != null) {
            String[] deployableURLs = new String[urls.length];

            for (int i = 0; i < urls.length; i++) {
                try {
                    if (getContentsURL(urls[i]) != null) {
                        deployableURLs[i] = MessageFormat.format("plugins/{0}/{1}", name, urls[i]);
                    } else {
                        deployableURLs[i] = urls[i];
                    }
                } catch (IOException e) {
                    // getContentsURL may throw MalformedURLException, a kind of IOException, which
                    // lands here.
                    throw new InvalidPluginException(String.format("could not read %s in %s", urls[i], name));
                }
            }

            return deployableURLs;
        }

        return null;
    }

    public String getSource() {
        return source.getAbsolutePath();
    }

    public String getName() {
        return name;
    }

    public PluginConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Get URL to contents in plugin.
     * 
     * @param name
     *            Name of given resource.
     * @return A URL or null if not found.
     * @throws MalformedURLException
     */
    public abstract URL getContentsURL(String name) throws MalformedURLException;

    /**
     * Does nothing here; subclasses holding open resources override it, and the loader calls it
     * when a plugin is replaced or shut down.
     */
    public void stop() {

    }

    /**
     * Hash depends only on name, matching equals: 31 plus the name's hash, or 31 for a null name.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so a directory plugin and a jar plugin with the same name are
        // not equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Plugin other = (Plugin) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Plugin [name=");
        builder.append(name);
        builder.append("]");
        return builder.toString();
    }

}
