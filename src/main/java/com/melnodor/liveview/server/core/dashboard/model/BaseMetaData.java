package com.melnodor.liveview.server.core.dashboard.model;

import com.melnodor.liveview.server.core.dashboard.SystemField;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Base class for all metadata based models that require a name to be assigned.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public abstract class BaseMetaData extends BaseNamedModel {

	/**
	 * Marked as a system field, like ogElemModifiedDate below. Under NON_NULL inclusion a null
	 * value is left out of the JSON entirely.
	 */
	@SystemField
	private Long ogElemId;

	@SystemField
	private Long ogElemModifiedDate;

	/**
	 * Default constructor.
	 */
	public BaseMetaData() {
		super();
	}

	/**
	 * Returns the id of the original element of this object.
	 *
	 * @return Id of the original element.
	 */
	public Long getOgElemId() {
		return ogElemId;
	}

	/**
	 * Sets the id of the original element of this object.
	 *
	 * @param ogElemId Id of the original element.
	 */
	public void setOgElemId(Long ogElemId) {
		this.ogElemId = ogElemId;
	}

	/**
	 * Returns the modification date of the original element.
	 *
	 * @return Modification date of the original element.
	 */
	public Long getOgElemModifiedDate() {
		return ogElemModifiedDate;
	}

	/**
	 * Sets the modification date of the original element.
	 *
	 *  @param ogElemModifiedDate Modification date of the original element.
	 */
	public void setOgElemModifiedDate(Long ogElemModifiedDate) {
		this.ogElemModifiedDate = ogElemModifiedDate;
	}

	@Override
	public String toString() {

		// Uses the runtime class name, so a Card prints as "Card [id=..., ...]". Null values print
		// as the text "null".
		StringBuilder builder = new StringBuilder(getClass().getSimpleName());
		builder.append(" [id=");
		builder.append(getId());
		builder.append(", name=");
		builder.append(getName());
		builder.append(", modifiedDate=");
		builder.append(getModifiedDate());
		builder.append(", author=");
		builder.append(getAuthor());
		builder.append(", ogElemId=");
		builder.append(ogElemId);
		builder.append(", ogElemModifiedDate=");
		builder.append(ogElemModifiedDate);
		builder.append("]");

		return builder.toString();
	}
}
