/*
 * Rewrites stored cards so that visualizations whose type is a replaced contribution id take the
 * id of the contribution that replaces it. start first builds a map from replaced id to new id by
 * asking the finder for the contributions of the core files of each plugin's module. It then loads
 * every card, migrate rewrites the matching visualizations in place, and only the cards that
 * changed are saved. A read failure on a plugin file or a storage failure ends the run with
 * MigrationException.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import com.melnodor.liveview.server.core.dashboard.model.Card;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cards keep in each of their visualizations the id ("type") of the plugin contribution that
 * draws it. A contribution that names the ids it replaces takes their visualizations over.
 */
public class PluginContributionConfigurationMigratorImpl implements PluginContributionConfigurationMigrator {

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginContributionConfigurationMigratorImpl.class);

    private final ContributionFinder contributionFinder;
    private final PersistentStoreFactory persistentStoreFactory;
    private final PluginsLoader pluginsLoader;

    /**
     * Without a finder, contributions are found by contributionFinder.js in an engine of the
     * script engine factory.
     */
    public PluginContributionConfigurationMigratorImpl(ContributionFinder contributionFinder,
            PersistentStoreFactory persistentStoreFactory, ScriptEngineFactory scriptEngineFactory,
            PluginsLoader pluginsLoader) {
        this.contributionFinder = contributionFinder != null ? contributionFinder
                : new ContributionFinderByJSEngineImpl(scriptEngineFactory);
        this.persistentStoreFactory = persistentStoreFactory;
        this.pluginsLoader = pluginsLoader;
    }

    /**
     * Reads the contributions of the core files of every plugin's module, then gives each stored
     * visualization of a replaced id the id of the contribution that replaces it.
     */
    @Override
    public void start() throws MigrationException {
        Map<String, String> replacedToId = new HashMap<>();
        for (Plugin plugin : pluginsLoader.getPlugins()) {
            for (String core : plugin.rawConfig.getModule().getCore()) {
                try {
                    for (ContributionCfg contribution : contributionFinder.findContributions(plugin.getContentsURL(core))) {
                        for (String replaced : contribution.getReplaces()) {
                            // If two contributions replace the same id, the one found last wins,
                            // which follows the order of getPlugins and of the core files.
                            replacedToId.put(replaced, contribution.getId());
                        }
                    }
                } catch (IOException e) {
                    throw new MigrationException(String.format("could not read %s of %s", core, plugin), e);
                }
            }
        }
        // With nothing replaced, the card store is never opened or read.
        if (replacedToId.isEmpty()) {
            return;
        }

        PersistentStore cards = persistentStoreFactory.getPersistentStore(ResourceType.CARD);
        List<Card> migrated = new ArrayList<>();
        // A null query asks the store for every card.
        try (CloseableIterator<Card> iterator = cards.load(null)) {
            while (iterator.hasNext()) {
                Card card = iterator.next();
                if (migrate(card, replacedToId)) {
                    migrated.add(card);
                }
            }
            // Saves run only after the loop ends, so the store is not changed while the loop still
            // reads from it.
            for (Card card : migrated) {
                // save throws ElementNotFoundException if a card was deleted after it was loaded;
                // that ends the run, and the cards saved before it stay migrated.
                cards.save(card);
                LOGGER.info("Migrated the plugin contributions of {}", card);
            }
        } catch (StorageException | ElementNotFoundException | IOException e) {
            throw new MigrationException("could not migrate the plugin contributions of the cards", e);
        }
    }

    /**
     * Changes the card's visualization maps in place and returns whether any of them changed,
     * which decides whether start saves the card.
     */
    @SuppressWarnings("unchecked")
    private boolean migrate(Card card, Map<String, String> replacedToId) {
        boolean migrated = false;
        if (card.getVisualizations() != null) {
            for (Object visualization : card.getVisualizations()) {
                // Visualizations that are not maps, null entries among them, are skipped.
                if (visualization instanceof Map) {
                    Map<String, Object> configuration = (Map<String, Object>) visualization;
                    // For example, with the map {old=new}, a visualization {type=old} becomes
                    // {type=new}; a missing or unlisted type gives null and is left alone.
                    String id = replacedToId.get(configuration.get("type"));
                    if (id != null) {
                        configuration.put("type", id);
                        migrated = true;
                    }
                }
            }
        }
        return migrated;
    }
}
