package com.melnodor.liveview.server.core.dashboard.model;

import com.melnodor.liveview.server.core.dashboard.SystemField;

import java.util.Objects;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Base class for every stored resource: its id, author, creation and modification dates, and its
 * resource type.<br>
 * <br>
 * The four fields are system fields: each store keeps them apart from the JSON content, so they
 * can be searched on.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public abstract class BaseModel {

	@SystemField(primary = true)
	private Long id;

	@SystemField
	private Long createdDate;

	@SystemField
	private Long modifiedDate;

	@SystemField
	private String author;

	private ResourceType type;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Long createdDate) {
		this.createdDate = createdDate;
	}

	public Long getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Returns the type set on this resource or, when none was set, the type bound to its class.
	 *
	 * @return Type of this resource, <code>null</code> if it cannot be deduced.
	 */
	public ResourceType getType() {
		return type != null ? type : ResourceType.deduce(this);
	}

	public void setType(ResourceType type) {
		this.type = type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), id, createdDate, modifiedDate, author);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		BaseModel other = (BaseModel) obj;
		return Objects.equals(id, other.id) && Objects.equals(createdDate, other.createdDate)
				&& Objects.equals(modifiedDate, other.modifiedDate) && Objects.equals(author, other.author);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", modifiedDate=" + modifiedDate + ", author=" + author + "]";
	}
}
