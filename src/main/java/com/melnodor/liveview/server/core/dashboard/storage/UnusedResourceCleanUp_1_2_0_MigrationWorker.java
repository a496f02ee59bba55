/*
 * Migration step for storage version 1.2.0 that deletes pages no dashboard references and cards no
 * surviving page references. It runs in a fixed order. First it collects page ids from every
 * dashboard. Then it scans pages, recording the card ids of kept pages and deleting each unused
 * page after its dependents. Last it scans cards and deletes those never recorded. Each deletion
 * goes through delete, which first removes the resource's permission records, and a running count
 * of deletions is logged when the scan ends.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.Card;
import com.melnodor.liveview.server.core.dashboard.model.Dashboard;
import com.melnodor.liveview.server.core.dashboard.model.DependentsProvider;
import com.melnodor.liveview.server.core.dashboard.model.DependentsProviderFactory;
import com.melnodor.liveview.server.core.dashboard.model.Page;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.version.LVWebVersionInfo;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Remove all pages and cards not used by any dashboard.
 */
public class UnusedResourceCleanUp_1_2_0_MigrationWorker extends StorageMigrationWorker {

	/**
	 * Binds this worker to version 1.2.0 through the base class.
	 */
	public UnusedResourceCleanUp_1_2_0_MigrationWorker() {
		super(new Version("1.2.0"));
	}

	@Override
	protected void migrate() throws StorageException {
		logger.info("Scanning {} database for unused resources...",
				LVWebVersionInfo.INSTANCE.getComponentAsASCII());
		// Counts only successful deletions, including page dependents; entries that were already
		// gone are not counted, and the finally block logs the total even when an IOException
		// aborts the run.
		int count = 0;
		DependentsProviderFactory dependentsProviderFactory = new DependentsProviderFactory(persistentStoreFactory);
		// These maps act as sets: only key presence is checked, so duplicate ids across dashboards
		// or pages collapse harmlessly.
		Map<Long, Boolean> usedPageIds = new HashMap<>();
		Map<Long, Boolean> usedCardIds = new HashMap<>();
		PersistentStore dashboardPersistentStore = persistentStoreFactory.getPersistentStore(ResourceType.DASHBOARD);
		PersistentStore pagePersistentStore = persistentStoreFactory.getPersistentStore(ResourceType.PAGE);
		PersistentStore cardPersistentStore = persistentStoreFactory.getPersistentStore(ResourceType.CARD);
		try (CloseableIterator<Dashboard> dashboards = dashboardPersistentStore.load(null)) {
			while (dashboards.hasNext()) {
				Dashboard dashboard = dashboards.next();
				// Every dashboard must be read before any page is judged, because a page is kept
				// if even one dashboard lists it.
				for (Long usedPageId : dashboard.getPageIds()) {
					usedPageIds.put(usedPageId, true);
				}
			}
			try (CloseableIterator<Page> pages = pagePersistentStore.load(null)) {
				DependentsProvider pageDependentsProvider = dependentsProviderFactory.getDependentProvider(ResourceType.PAGE);
				while (pages.hasNext()) {
					Page page = pages.next();
					if (usedPageIds.containsKey(page.getId())) {
						// Only cards on kept pages are recorded, so a card listed solely on unused
						// pages stays unrecorded and is removed later.
						for (Long usedCardId : page.getCardIds()) {
							usedCardIds.put(usedCardId, true);
						}
					} else {
						// For an unused page, its dependents are deleted before the page itself.
						Map<ResourceType, Collection<? extends BaseModel>> dependents = pageDependentsProvider.getDependents(page.getId());
						for (Map.Entry<ResourceType, Collection<? extends BaseModel>> entry : dependents.entrySet()) {
							PersistentStore persistentStore = persistentStoreFactory.getPersistentStore(entry.getKey());
							for (BaseModel baseModel : entry.getValue()) {
								try {
									delete(persistentStore, entry.getKey(), baseModel.getId());
									count++;
									logger.debug("Deleted unused {}...", baseModel);
								} catch (ElementNotFoundException e) {
									logger.debug("Could not find unused {}...", baseModel);
								}
							}
						}
						try {
							delete(pagePersistentStore, ResourceType.PAGE, page.getId());
							count++;
							logger.debug("Deleted unused {}...", page);
						} catch (ElementNotFoundException e) {
							logger.debug("Could not find unused {}...", page);
						}
					}
				}
				// This pass must follow the page pass, since usedCardIds is complete only then.
				// Example: page 3 is unused and holds card 7, so card 7 is deleted here, or
				// reported as not found if it already went as a dependent of page 3.
				try (CloseableIterator<Card> cards = cardPersistentStore.load(null)) {
					while (cards.hasNext()) {
						Card card = cards.next();
						if (!usedCardIds.containsKey(card.getId())) {
							try {
								delete(cardPersistentStore, ResourceType.CARD, card.getId());
								count++;
								logger.debug("Deleted unused {}...", card);
							} catch (ElementNotFoundException e) {
								logger.debug("Could not find unused {}...", card);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// Iteration and store IOExceptions are wrapped so callers see only StorageException.
			throw new StorageException("could not clean up unused pages and cards", e);
		} finally {
			logger.info("Deleted {} unused resources from {} database...", count,
					LVWebVersionInfo.INSTANCE.getComponentAsASCII());
		}
	}

	/**
	 * Finds permissions matching both the resource type and id, deletes each, then deletes the
	 * resource. If the resource is missing, its ElementNotFoundException reaches the caller after
	 * the permissions are already gone.
	 */
	private void delete(PersistentStore persistentStore, ResourceType resourceType,
			Long resourceId) throws IOException, StorageException, ElementNotFoundException {
		PersistentStore permissionStore = persistentStoreFactory.getPersistentStore(ResourceType.PERMISSION);
		SearchQuery permissionSearchQuery = new SearchQuery();
		permissionSearchQuery.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO,
				resourceType);
		permissionSearchQuery.addCondition("resourceId", SearchCondition.OPERATOR.EQUAL_TO,
				resourceId);
		try (CloseableIterator<Permission> permissions = permissionStore.load(permissionSearchQuery)) {
			while (permissions.hasNext()) {
				Permission permission = permissions.next();
				try {
					permissionStore.delete(permission.getId());
					logger.debug("Deleted unused {}...", permission);
				} catch (ElementNotFoundException e) {
					// A permission vanishing mid-scan does not stop the resource's own deletion.
					logger.debug("Could not find {}...", permission);
				}
			}
			persistentStore.delete(resourceId);
		}
	}

}
