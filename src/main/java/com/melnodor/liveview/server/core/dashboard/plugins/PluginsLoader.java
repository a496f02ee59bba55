/*
 * Builds a name-keyed registry of plugins found in four folders under the streambase.home and
 * liveview.project.home system properties. Server plugins load first and project plugins with the
 * same name replace them; then a server theme and a project theme, the latter winning, are loaded,
 * and the theme is stored in the same map under its own name. Each plugin that leaves the map is
 * stopped, and stop later stops all that remain. The URL transformer and REST endpoint read
 * plugins from this registry.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class used to load plugins.
 */
public class PluginsLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginsLoader.class);

    /**
     * Created lazily under the class lock in getInstance; each direct call to the public
     * constructor builds its own registry.
     */
    private static PluginsLoader instance;

    /**
     * LinkedHashMap keeps first-insertion order, and putting an existing key again keeps its
     * position, so a project plugin overriding a server plugin takes that plugin's place in
     * getPlugins.
     */
    private Map<String, Plugin> nameToPluginMap;

    /**
     * Also stored in nameToPluginMap; kept here so getThemePlugin can return it without knowing
     * its name.
     */
    private Plugin themePlugin;

    public synchronized static PluginsLoader getInstance() {
        if (instance == null) {
            instance = new PluginsLoader();
        }
        return instance;
    }

    /**
     * Loads plugins and the theme plugin from the server level and project level folders.
     */
    public PluginsLoader() {
        File pluginsDir;
        // Duplicates are checked within one level only; clearing the set between levels lets a
        // project plugin reuse a server plugin's name as an override.
        Set<String> uniqueNameCheck = new HashSet<String>();
        nameToPluginMap = new LinkedHashMap<String, Plugin>();

        pluginsDir = checkFolderValidity(System.getProperty("streambase.home") + "/liveview/server/lv-web/plugins");

        if (pluginsDir != null) {
            for (Plugin plugin : loadPlugins(pluginsDir)) {
                if (uniqueNameCheck.contains(plugin.getName())) {
                    // A duplicate name within one folder aborts construction, and with it
                    // getInstance, rather than skipping one plugin.
                    throw new IllegalArgumentException(String.format(
                            "Duplicate server level plugin name [%s] found in [%s]", plugin.getName(),
                            plugin.getSource()));
                }
                uniqueNameCheck.add(plugin.getName());
                nameToPluginMap.put(plugin.getName(), plugin);
                LOGGER.info("Loaded " + plugin + " as server level plugin from " + pluginsDir.getAbsolutePath());
            }
            uniqueNameCheck.clear();
        }

        pluginsDir = checkFolderValidity(System.getProperty("liveview.project.home") + "/lv-web/plugins");
        if (pluginsDir != null) {
            for (Plugin plugin : loadPlugins(pluginsDir)) {
                if (uniqueNameCheck.contains(plugin.getName())) {
                    throw new IllegalArgumentException(String.format(
                            "Duplicate project level plugin name [%s] found in [%s]", plugin.getName(),
                            plugin.getSource()));
                }
                uniqueNameCheck.add(plugin.getName());

                if (nameToPluginMap.containsKey(plugin.getName())) {
                    LOGGER.info("Overriding server level " + nameToPluginMap.get(plugin.getName())
                            + " with project level " + plugin + " from " + pluginsDir.getAbsolutePath());
                    // The displaced server plugin is stopped before the map drops it, so a jar
                    // plugin's open archive is closed.
                    nameToPluginMap.get(plugin.getName()).stop();
                } else {
                    LOGGER.info("Loaded " + plugin + " as project level plugin from " + pluginsDir.getAbsolutePath());
                }
                nameToPluginMap.put(plugin.getName(), plugin);
            }
        }

        pluginsDir = checkFolderValidity(System.getProperty("streambase.home") + "/liveview/server/lv-web/theme");
        if (pluginsDir != null) {
            try {
                // The theme folder itself is the plugin, not a folder of plugins; an invalid theme
                // is only logged.
                themePlugin = loadPlugin(pluginsDir);
                LOGGER.info("Loaded " + themePlugin + " as server level theme plugin from "
                        + pluginsDir.getAbsolutePath());
            } catch (InvalidPluginException e) {
                LOGGER.warn("{}, skipping [{}]", e.getMessage(), pluginsDir.getAbsolutePath());
                LOGGER.debug("", e);
            }
        }

        pluginsDir = checkFolderValidity(System.getProperty("liveview.project.home") + "/lv-web/theme");
        if (pluginsDir != null) {
            try {
                Plugin plugin = loadPlugin(pluginsDir);
                if (themePlugin != null) {
                    LOGGER.info("Overriding server level theme " + themePlugin + " with project level theme " + plugin
                            + " from " + pluginsDir.getAbsolutePath());
                    themePlugin.stop();
                    themePlugin = plugin;
                } else {
                    themePlugin = plugin;
                    LOGGER.info("Loaded " + themePlugin + " as project level theme plugin from "
                            + pluginsDir.getAbsolutePath());
                }
            } catch (InvalidPluginException e) {
                LOGGER.warn("{}, skipping [{}]", e.getMessage(), pluginsDir.getAbsolutePath());
                LOGGER.debug("", e);
            }
        }

        if (themePlugin != null) {
            // The theme replaces any ordinary plugin of the same name, and that plugin is stopped.
            Plugin replaced = nameToPluginMap.put(themePlugin.getName(), themePlugin);
            if (replaced != null) {
                replaced.stop();
            }
        }

    }

    /**
     * A missing folder is logged and skipped by returning null; an existing path that is not a
     * readable directory throws IllegalArgumentException, which ends construction.
     */
    private File checkFolderValidity(final String path) {
        File folder = new File(path);
        if (!folder.exists()) {
            LOGGER.warn(String.format("%s does not exist", path));
            return null;
        } else if (!folder.isDirectory()) {
            throw new IllegalArgumentException(String.format("%s is not a directory", path));
        } else if (!folder.canRead()) {
            throw new IllegalArgumentException(String.format("cannot read from %s", path));
        }
        return folder;
    }

    /*
     * Load plugins from given folder.
     * 
     * @param folder Folder to load plugins from.
     * @return List of plugins found in the folder.
     */
    private List<Plugin> loadPlugins(final File folder) {
        // Only sub-folders and files ending in .jar are considered; each failing plugin is logged
        // and left out, so one bad plugin does not block the others. Order follows listFiles,
        // which does not guarantee any order.
        File[] pluginFiles = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return true;
                } else if (pathname.isFile() && pathname.getName().endsWith(".jar")) {
                    return true;
                }
                return false;
            }
        });
        List<Plugin> plugins = new LinkedList<Plugin>();
        for (File pluginFile : pluginFiles) {
            try {
                plugins.add(loadPlugin(pluginFile));
            } catch (InvalidPluginException e) {
                LOGGER.warn("Skipping invalid plugin [{}]", pluginFile.getAbsolutePath());
                LOGGER.debug("", e);
            }
        }
        return plugins;
    }

    /*
     * Load whatever plugin is found in the provided file.
     * 
     * @param pluginFile File containing plugin. Could be a folder or a jar file.
     * @return Plugin found in the file.
     */
    private Plugin loadPlugin(final File pluginFile) throws InvalidPluginException {
        // Folders become PluginAsDirectory and .jar files PluginAsJar; anything else is rejected.
        if (pluginFile.isDirectory()) {
            return new PluginAsDirectory(pluginFile);
        } else if (pluginFile.isFile() && pluginFile.getName().endsWith(".jar")) {
            return new PluginAsJar(pluginFile);
        } else {
            throw new InvalidPluginException(String.format("Invalid plugin file type [%s]", pluginFile.getAbsolutePath()));
        }
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<Plugin> getPlugins() {
        return nameToPluginMap.values();
    }

    public Plugin getPlugin(String name) {
        return nameToPluginMap.get(name);
    }

    public Plugin getThemePlugin() {
        return themePlugin;
    }

    public void stop() {
        for (Plugin plugin : nameToPluginMap.values()) {
            plugin.stop();
        }
    }

}
