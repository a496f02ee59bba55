/*
 * Process-wide singleton that collects a store factory, script engine factory and plugins loader
 * through setters and builds one PluginContributionConfigurationMigratorImpl from them on first
 * request. The setters must run before the first getPluginContributionConfigurationMigrator call,
 * because the built migrator is cached and later setter calls do not reach it.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;

public class PluginContributionConfigurationMigratorFactory {

  private static PluginContributionConfigurationMigratorFactory INSTANCE = new PluginContributionConfigurationMigratorFactory();

  public static final PluginContributionConfigurationMigratorFactory getInstance() {
    return INSTANCE;
  }

  private PersistentStoreFactory persistentStoreFactory;
  private ScriptEngineFactory scriptEngineFactory;
  private PluginsLoader pluginsLoader;
  private PluginContributionConfigurationMigratorImpl migratorImpl;

  /**
   * Private, so getInstance is the only way to obtain the factory.
   */
  private PluginContributionConfigurationMigratorFactory() {}

  public void setPersistentStoreFactory(PersistentStoreFactory persistentStoreFactory) {
    this.persistentStoreFactory = persistentStoreFactory;
  }

  public void setScriptEngineFactory(ScriptEngineFactory scriptEngineFactory) {
    this.scriptEngineFactory = scriptEngineFactory;
  }

  public void setPluginsLoader(PluginsLoader pluginsLoader) {
    this.pluginsLoader = pluginsLoader;
  }

  public PluginContributionConfigurationMigrator getPluginContributionConfigurationMigrator() throws MigrationException {
    if (this.migratorImpl == null) {
      // If this constructor throws MigrationException, migratorImpl stays null and the next call
      // tries again with the current settings.
      this.migratorImpl = new PluginContributionConfigurationMigratorImpl(null, //
          this.persistentStoreFactory, //
          this.scriptEngineFactory, //
          this.pluginsLoader);
    }
    return this.migratorImpl;
  }
}
