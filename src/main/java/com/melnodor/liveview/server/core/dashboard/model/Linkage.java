package com.melnodor.liveview.server.core.dashboard.model;

import com.melnodor.liveview.server.core.dashboard.SystemField;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Instances of this class define data linkages across two
 * instances of {@link Card}s representing their source and
 * target; all page specific linkages should be represented
 * via {@link PageSpecificLinkage} instances.
 * <br>
 * This class is <i>de-facto</i> reflection neutral.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Linkage extends BaseMetaData {

	/**
	 * Both card ids are system fields. Nothing here checks that they point at existing cards or
	 * that they differ. Linkage has no storage name of its own; stored linkages are
	 * PageSpecificLinkage instances.
	 */
	@SystemField
	private Long sourceCardId;

	@SystemField
	private Long targetCardId;

	/**
	 * Holds a shallow copy of what setMapping receives, but getMapping returns this live map.
	 */
	private Map<String, Object> mapping;

	/**
	 * Default constructor.
	 */
	public Linkage() {
		super();
	}

	/**
	 * Returns the identifier of source card or
	 * <code>null</code> if not identified.
	 * 
	 * @return source card identifier.
	 */
	public final Long getSourceCardId() {
		return sourceCardId;
	}

	/**
	 * Sets the card identifier as source card for
	 * this linkage instance.
	 * 
	 * @param sourceCardId Card identifier as source.
	 */
	public final void setSourceCardId(Long sourceCardId) {
		this.sourceCardId = sourceCardId;
	}

	/**
	 * Returns the identifier of target card or
	 * <code>null</code> if not identified.
	 * 
	 * @return target card identifier.
	 */
	public final Long getTargetCardId() {
		return targetCardId;
	}

	/**
	 * Sets the card identifier as target card for
	 * this linkage instance.
	 * 
	 * @param targetCardId Card identifier as target.
	 */
	public final void setTargetCardId(Long targetCardId) {
		this.targetCardId = targetCardId;
	}

	/**
	 * Returns mapping between this linkages source
	 * card's attributes with the target's ones.
	 * 
	 * @return Mapping between source to target card's
	 * 			attributes
	 */
	public final Map<String, Object> getMapping() {
		return mapping;
	}

	/**
	 * Sets specified mapping between source card's
	 * attributes to target card's, replacing current
	 * instances mapping.
	 * 
	 * @param mappings Mapping between source card's
	 * 			attributes with one's of target
	 */
	public final void setMapping(Map<String, Object> mappings) {
		this.mapping = mappings == null ? null : new HashMap<String, Object>(mappings);
	}
}
