/*
 * Storage migration for version 1.1.2 that removes quotes around parameter references in card
 * queries. Each loaded card's data map is wrapped, value by value, in adapters that read and write
 * the same maps. For every parameter a data set declares, a quoted reference in the query becomes
 * a bare $ reference. Only cards whose query text actually changed are saved back through the card
 * store.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.model.Card;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardLVQuery_1_1_2_MigrationWorker extends StorageMigrationWorker {
	
	public CardLVQuery_1_1_2_MigrationWorker() {
		super(new Version("1.1.2"));
	}

	@Override
	protected void migrate() throws StorageException {
		final PersistentStore cardStore = persistentStoreFactory.getPersistentStore(ResourceType.CARD);
		// Try-with-resources closes the iterator even when a save throws a StorageException.
		try (CloseableIterator<Card> cards = cardStore.load(null)) {
			while (cards.hasNext()) {
				final Card card = cards.next();
				final boolean migrated = migrateQuery(card);
				if (migrated) {
					try {
						cardStore.save(card);
						logger.info("Migrated query in " + card);
					} catch (ElementNotFoundException ignore) {}
				}
			}
		} catch (IOException e) {
			throw new StorageException("could not migrate card(s) to 1.1.2", e);
		}
	}
	
	private boolean migrateQuery(Card card) {
		if (card.getData() == null) {
			return false;
		}
		final Map<String, LiveViewDataSourceAdapter> adaptedLiveViewDataSources = adapt(card.getData());
		boolean migrated = false;
		for (Map.Entry<String, LiveViewDataSourceAdapter> entry : adaptedLiveViewDataSources.entrySet()) {
			final Map<String, String> parameters = entry.getValue().getParameters();
			// A data set without parameters is left untouched, whatever its query contains.
			if (!parameters.isEmpty()) {
				final String originalQuery = entry.getValue().getQuery();
				String query = originalQuery;
				for (String paramName : parameters.keySet()) {
					// Pattern.quote makes the $ literal and quoteReplacement stops the $ being
					// read as a group reference. For the parameter region, ...= '$region' becomes
					// ...= $region, and the next line does the same for "$region".
					query = query.replaceAll(Pattern.quote("'$" + paramName + "'"), Matcher.quoteReplacement("$" + paramName));
					query = query.replaceAll(Pattern.quote("\"$" + paramName + "\""), Matcher.quoteReplacement("$" + paramName));
				}
				// The migrated flag is set only when the text differs, so cards whose references
				// were already bare are not saved again.
				if (!originalQuery.equals(query)) {
					entry.getValue().setQuery(query);
					migrated = true;
				}
			}
		}
		return migrated;
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, LiveViewDataSourceAdapter> adapt(Map<String, Object> rawDataSets) {
		final Map<String, LiveViewDataSourceAdapter> adapters = new LinkedHashMap<>(rawDataSets.size());
		for (Map.Entry<String, Object> rawDataSetsEntry : rawDataSets.entrySet()) {
			adapters.put(rawDataSetsEntry.getKey(), new LiveViewDataSourceAdapter((Map<String, Object>) rawDataSetsEntry.getValue()));
		}
		return adapters;
	}
	
	/**
	 * The adapter wraps the card's own data-set map rather than a copy, so setQuery writes
	 * straight into the card. That is why saving the card persists the change.
	 */
	private class LiveViewDataSourceAdapter {

		private Map<String, Object> dataSet;
		
		public LiveViewDataSourceAdapter(Map<String, Object> dataSet) {
			this.dataSet = dataSet;
		}
		
		public String getQuery() {
			return (String) dataSet.get("query");
		}
		
		public void setQuery(String query) {
			dataSet.put("query", query);
		}
		
		@SuppressWarnings("unchecked")
		public Map<String, String> getParameters() {
			// With no parameters entry this returns an empty map, which makes migrateQuery skip
			// the data set.
			return (dataSet.containsKey("parameters") ? (Map<String, String>) dataSet.get("parameters") : Collections.unmodifiableMap(Collections.<String, String>emptyMap()));
		}
		
	}

}
