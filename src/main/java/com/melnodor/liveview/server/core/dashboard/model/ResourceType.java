package com.melnodor.liveview.server.core.dashboard.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Enumeration of supported resources.
 *
 */
public enum ResourceType {

	/**
	 * Declaration order sets ordinal and compareTo, and the order within each valuesSupporting
	 * array.
	 */
	VERSION(StoredVersion.class, FEATURE.PERSISTABLE),
	/**
	 * ANY has no class and no features, so it appears in no feature array and deduce never returns
	 * it.
	 */
	ANY(null),
	PERMISSION(Permission.class, FEATURE.PERSISTABLE),
	DASHBOARD(Dashboard.class, FEATURE.PERMISSIBLE, FEATURE.PERSISTABLE, FEATURE.PERSONALIZABLE),
	PAGE(Page.class, FEATURE.PERMISSIBLE, FEATURE.PERSISTABLE, FEATURE.PERSONALIZABLE, FEATURE.SHAREABLE),
	CARD(Card.class, FEATURE.PERMISSIBLE, FEATURE.PERSISTABLE, FEATURE.PERSONALIZABLE, FEATURE.SHAREABLE),
	/**
	 * LINKAGE is bound to PageSpecificLinkage, so deduce on a plain Linkage returns null.
	 */
	LINKAGE(PageSpecificLinkage.class, FEATURE.PERMISSIBLE, FEATURE.PERSISTABLE, FEATURE.PERSONALIZABLE),
	QUERY(Query.class, FEATURE.PERSISTABLE, FEATURE.PERSONALIZABLE),
	PERSONALIZATIONS(Personalizations.class, FEATURE.PERSISTABLE),
	PREFERENCES(Preferences.class, FEATURE.PERMISSIBLE, FEATURE.PERSISTABLE, FEATURE.PERSONALIZABLE);

	/**
	 * {@link ResourceType} wise supported features.
	 */
	public enum FEATURE {
		/**
		 * Denotes that a resource type requires permissions
		 * to restrict or allow access to a given resource.
		 */
		PERMISSIBLE,
		/**
		 * Denotes that a resource type is capable of being persisted.
		 */
		PERSISTABLE,
		/**
		 * Denotes that a resource type is capable of holding
		 * personalizations.
		 */
		PERSONALIZABLE,
		/**
		 * Denotes that a resource type can be shared.
		 */
		SHAREABLE
	}

	/**
	 * Lookup table for resource type, supported features.
	 */
	private static Map<FEATURE, ResourceType[]> featureWiseTypes = new HashMap<FEATURE, ResourceType[]>();

	static {

		// create mapping between feature and supporting resource types.
		Map<FEATURE, List<ResourceType>> featureWiseTypesAsList = new HashMap<FEATURE, List<ResourceType>>();
		// Enum constants are built before this block runs, which makes values() and getFeatures()
		// usable here.
		for (ResourceType resourceType : ResourceType.values()) {
			for (FEATURE feature : resourceType.getFeatures()) {
				featureWiseTypesAsList.putIfAbsent(feature, new LinkedList<ResourceType>());
				featureWiseTypesAsList.get(feature).add(resourceType);
			}
		}

		// convert lists of resource types to one's supported as an array.
		for (Map.Entry<FEATURE, List<ResourceType>> featureWiseTypesAsListEntry : featureWiseTypesAsList.entrySet()) {
			// A feature no type supports gets no entry. For example, SHAREABLE maps to [PAGE,
			// CARD] in declaration order.
			featureWiseTypes.put(featureWiseTypesAsListEntry.getKey(),
					featureWiseTypesAsListEntry.getValue().toArray(new ResourceType[featureWiseTypesAsListEntry.getValue().size()]));
		}
	}

	/**
	 * Class of the resource type.
	 */
	private Class<? extends BaseModel> clazz;

	/**
	 * Supported features of resource.
	 */
	private List<FEATURE> features;

	/**
	 * Constructs a resource type with specified class for resource and supported features.
	 *
	 * @param clazz Class of the resource.
	 * @param features Features supported by the resource.
	 */
	ResourceType(Class<? extends BaseModel> clazz, FEATURE ... features) {
		this.clazz = clazz;
		// A fixed-size view of the varargs array. getFeatures hands out a fresh copy on each call.
		this.features = Arrays.asList(features);
	}

	/**
	 * Returns the class of this resource type.
	 *
	 * @return Class of this resource type.
	 */
	public Class<? extends BaseModel> getClazz() {
		return clazz;
	}

	/**
	 * Returns {@code true} if this resource type supports specified
	 * feature, {@code false} otherwise.
	 *
	 * @param feature Feature support of which is in question.
	 * @return {@code true} if this resource type supports specified
	 * 			feature, {@code false} otherwise.
	 */
	public boolean supports(FEATURE feature) {
		return features.contains(feature);
	}

	/**
	 * Whether the type is kept only to migrate an older storage: this version has no such type.
	 */
	public boolean isLegacy() {
		return false;
	}

	/**
	 * Returns all features supported by this resource type.
	 *
	 * @return All features supported by this resource type.
	 */
	public FEATURE[] getFeatures() {
		return features.toArray(new FEATURE[features.size()]);
	}

	/**
	 * Returns the enum name of this instance as a String where
	 * the first character is in title case.
	 *
	 * @return Enum name a String where the first character is upper cased.
	 */
	public String toTitleCaseString() {

		String result = toString();
		char[] chars = result.toCharArray();
		// Only the first character changes; the rest keep the case of the name. Enum names are
		// never empty, so index 0 exists.
		chars[0] = Character.toTitleCase(chars[0]);

		return new String(chars);
	}
	
	/**
	 * Returns all resource types supporting a given feature.
	 * 
	 * @param feature Feature in question.
	 * @return Resource types supporting specified feature, 
	 * 			<code>null</code> if no types support specified feature.
	 */
	public static ResourceType[] valuesSupporting(FEATURE feature) {
		// Returns the shared array itself, so callers must not write into it.
		return featureWiseTypes.get(feature);
	}

	/**
	 * Returns {@code true} if {@code resourceTypes} contains {@code rType},
	 * {@code false} otherwise.
	 *
	 * @param resourceTypes List of resource types to be searched.
	 * @param rType Resource type to be searched.
	 * @return {@code true} if {@code resourceTypes} contains {@code rType},
	 * 		   {@code false} otherwise.
	 */
	public static boolean contains(Iterable<ResourceType> resourceTypes, ResourceType rType) {

		for (ResourceType resourceType : resourceTypes) {
			// For enum constants, compareTo returning 0 means the same constant.
			if (resourceType.compareTo(rType) == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Parses specified string representation of resource and returns corresponding {@link ResourceType}.
	 * The optional flag {@code ignoreCase} allows the parser to match resource type against
	 * the list of {@link ResourceType} irrespective of case of specified resource type.
	 * For instance if {@code ignoreCase} is {@code true} then parser will match "dashboard" as
	 * {@link ResourceType#DASHBOARD}, {@code null} if match is not found.
	 *
	 * @param resourceType Resource type in question.
	 * @param ignoreCase Allows case insensitive matching of resource type.
	 * @return Resource type as {@link ResourceType} matching specified string representation.
	 */
	public static ResourceType parse(String resourceType, boolean ignoreCase) {

		ResourceType[] resourceTypes = values();
		for (ResourceType rType : resourceTypes) {
			String rTypeAsString = rType.toString();
			// A null input matches nothing and yields null. With ignoreCase set, "dashboard"
			// matches DASHBOARD.
			if (ignoreCase ? rTypeAsString.equalsIgnoreCase(resourceType) : rTypeAsString.equals(resourceType)) {
				return rType;
			}
		}

		return null;
	}

	/**
	 * Returns type of specified resource.
	 *
	 * @param resource Resource whose type is to be deduced.
	 * @return Type of the resource, <code>null</code> if it cannot be deduced.
	 *
	 * @see ResourceType
	 */
	public static ResourceType deduce(BaseModel resource) {

		if (resource != null) {
			ResourceType[] resourceTypes = ResourceType.values();
			for (ResourceType resourceType : resourceTypes) {
				// Requires an exact class match, so a subclass of a bound class is not recognized.
				if (resource.getClass().equals(resourceType.getClazz())) {
					return resourceType;
				}
			}
		}

		return null;
	}
}
