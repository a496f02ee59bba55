package com.melnodor.liveview.server.core.dashboard.model;

import com.melnodor.liveview.server.core.dashboard.storage.StorageException;

import java.util.Collection;
import java.util.Map;

/**
 * Provides resources that depend on a specific parent resource.
 *
 * @see DependentsProviderFactory
 */
public interface DependentsProvider {

	/**
	 * Returns all resources dependent on a parent resource with specified identifier. This method returns
	 * an empty map when there are no dependents.
	 *
	 * @param parentResourceId ID of the parent resource.
	 * @return Mapping of resources dependent on the parent resource.
	 * @throws StorageException When this method fails to fetch resource from persistent storage.
	 */
	Map<ResourceType, Collection<? extends BaseModel>> getDependents(
			Long parentResourceId) throws StorageException;
}
