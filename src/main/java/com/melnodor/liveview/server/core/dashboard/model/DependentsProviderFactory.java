package com.melnodor.liveview.server.core.dashboard.model;

import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builder of providers for resources that depend on a specific parent resource.
 *
 * @see DependentsProvider
 */
public final class DependentsProviderFactory {

	private PersistentStoreFactory storeFactory;
	private Map<ResourceType, DependentsProvider> dependentProviders;

	/**
	 * Construct an instance with specified store factory.
	 *
	 * @param storeFactory Factory to create persistent store instances.
	 *
	 */
	public DependentsProviderFactory(PersistentStoreFactory storeFactory) {
		// Every persistable type gets a provider. Any other type, such as ANY, gets none, and
		// getDependentProvider returns null for it.
		this.storeFactory = storeFactory;
		this.dependentProviders = new HashMap<ResourceType, DependentsProvider>();
		for (ResourceType rType : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)) {
			// Only pages have dependents here, namely their page-specific linkages. Every other
			// persistable type reports none.
			if (rType.compareTo(ResourceType.PAGE) == 0) {
				dependentProviders.put(rType, new PageSpecificLinkagesProvider());
			} else {
				dependentProviders.put(rType, new DefaultDependentsProvider());	
			}
		}
	}

	/**
	 * Returns dependent provider of specified type.
	 *
	 * @param rType Type of resource whose dependent provider
	 * 			 is required.
	 *
	 * @return Dependent provider parent as requested or
	 * 		   <code>null</code> if no such provider exist.
	 */
	public DependentsProvider getDependentProvider(ResourceType rType) {
		return dependentProviders.get(rType);
	}

	/**
	 * Provides linkages specific to each page of a dashboard.
	 */
	private class PageSpecificLinkagesProvider implements DependentsProvider {

		/**
		 * Non-static inner class so it can reach storeFactory.
		 */
		@Override
		public Map<ResourceType, Collection<? extends BaseModel>> getDependents(
				Long parentResourceId) throws StorageException {

			SearchQuery searchQuery = new SearchQuery();
			// Matches the pageId field of PageSpecificLinkage.
			searchQuery.addCondition("pageId", SearchCondition.OPERATOR.EQUAL_TO, parentResourceId);

			// The iterator is closed on every path. An IOException from loading or closing is
			// rethrown as StorageException.
			try (CloseableIterator<BaseModel> linkages = storeFactory
					.getPersistentStore(ResourceType.LINKAGE)
					.load(searchQuery);) {
				List<PageSpecificLinkage> dependentLinkages = new LinkedList<PageSpecificLinkage>();
				while (linkages.hasNext()) {
					// This cast relies on the LINKAGE type being bound to PageSpecificLinkage. Any
					// other model in that store would throw ClassCastException.
					dependentLinkages.add((PageSpecificLinkage)linkages.next());
				}

				HashMap<ResourceType, Collection<? extends BaseModel>> dependents = new HashMap<ResourceType, Collection<? extends BaseModel>>();
				// The LINKAGE key is present even when no linkages were found.
				dependents.put(ResourceType.LINKAGE, dependentLinkages);

				return dependents;
			} catch (IOException ie) {
				throw new StorageException(ie.getMessage(), ie);
			}
		}
	}

	/**
	 * No dependents for specified resource.
	 */
	private class DefaultDependentsProvider implements DependentsProvider {

		@Override
		public Map<ResourceType, Collection<? extends BaseModel>> getDependents(
				Long parentResourceId) throws StorageException {
			// Immutable empty map, so callers must not add to it.
			return Collections.<ResourceType, Collection<? extends BaseModel>> emptyMap();
		}
	}
}
