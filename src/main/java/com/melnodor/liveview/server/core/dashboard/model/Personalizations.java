package com.melnodor.liveview.server.core.dashboard.model;

import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Instances of this class are capable of encapsulating personalizations of
 * multiple personalizable resource types. Individual resource overrides would be identified as resource
 * type against a mapping of {@link Long} values comprising of original and its personalization
 * identifier mappings. <br/>
 * <br/>
 * Similarly the resources deleted in this personalizations are identified resource
 * type against a set of their identifier.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Storage(name = "dbpersonalizations")
@Content(enabled = true)
public class Personalizations extends BaseModel {

	/**
	 * Maps overridden resources to their personalized counterpart
	 * identifier.
	 */
	private Map<ResourceType, Map<Long, Long>> overrides = new HashMap<ResourceType, Map<Long,Long>>();

	/**
	 * Set of resources deleted in these personalizations.
	 */
	private Map<ResourceType, Set<Long>> deletes = new HashMap<ResourceType, Set<Long>>();

	/**
	 * Constructs an instance of this class initially empty personalizations.
	 */
	public Personalizations() {
		// Each personalizable type (DASHBOARD, PAGE, CARD, LINKAGE, QUERY, PREFERENCES) starts
		// with an empty map and set. The add and remove methods depend on these entries.
		for (ResourceType resourceType : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSONALIZABLE)) {
			overrides.put(resourceType, new HashMap<Long, Long>());
			deletes.put(resourceType, new HashSet<Long>());
		}
	}

	/**
	 * Returns the overrides of all resource types in these personalizations
	 *
	 * @return Overridden resources
	 *
	 * @see ResourceType
	 */
	public Map<ResourceType, Map<Long, Long>> getOverrides() {
		return overrides;
	}

	/**
	 * Sets the overridden resources of these personalizations.
	 *
	 * @param overrides Overridden resource of this personalizations.
	 */
	public void setOverrides(Map<ResourceType, Map<Long, Long>> overrides) {
		// Copies only the outer map, so inner maps stay shared with the caller. Types missing from
		// the passed map lose their entry. A null argument throws NullPointerException.
		this.overrides = new HashMap<ResourceType, Map<Long, Long>>(overrides);
	}

	/**
	 * Adds an override to these personalizations for specified resource type.
	 *
	 * @param resourceType Type of the overridden resource.
	 * @param originalId Identifier of the overridden resource
	 * @param personalizationId Identifier of the personalized resource
	 */
	public void addOverride(ResourceType resourceType, Long originalId, Long personalizationId) {
	
		// A type with no entry, such as PERMISSION or a type dropped by setOverrides, gets one.
		overrides.computeIfAbsent(resourceType, t -> new HashMap<Long, Long>()).put(originalId, personalizationId);
	}

	/**
	 * Removes specified override from the overridden resources of
	 * these personalizations.
	 *
	 * @param resourceType Type of the overridden resource.
	 * @param originalId Identifier of the overridden resource
	 */
	public void removeOverride(ResourceType resourceType, Long originalId) {

		// Same precondition as addOverride: the type must have an entry.
		overrides.get(resourceType).remove(originalId);
	}

	/**
	 * Returns the identifiers of resources deleted in these personalizations, per resource type.
	 *
	 * @return Set of deleted resources
	 *
	 * @see ResourceType
	 */
	public Map<ResourceType, Set<Long>> getDeletes() {

		// Returns the live map, so changes made through it change these personalizations.
		return deletes;
	}

	/**
	 * Sets specified set as deleted resources in these personalizations.
	 *
	 * @param deletes Deleted resources to be set.
	 *
	 * @see ResourceType
	 */
	public void setDeletes(Map<ResourceType, Set<Long>> deletes) {

		// Same shallow copy as setOverrides. Types missing from the passed map lose their set, and
		// addDelete then fails for them.
		this.deletes = new HashMap<ResourceType, Set<Long>>(deletes);
	}

	/**
	 * Adds specified resource identifier as deleted resource for specified resource type
	 * in these personalizations.
	 *
	 * @param resourceType Type of the deleted resource.
	 * @param deletedId Identifier of the deleted resource
	 *
	 * @see ResourceType
	 */
	public void addDelete(ResourceType resourceType, Long deletedId) {

		deletes.computeIfAbsent(resourceType, t -> new HashSet<Long>()).add(deletedId);
	}
}
