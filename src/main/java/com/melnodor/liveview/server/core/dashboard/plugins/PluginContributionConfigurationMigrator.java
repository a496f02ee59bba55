package com.melnodor.liveview.server.core.dashboard.plugins;

/**
 * Brings the stored configurations of plugin contributions in line with the plugins now loaded.
 */
public interface PluginContributionConfigurationMigrator {

    void start() throws MigrationException;
}
