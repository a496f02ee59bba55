package com.melnodor.liveview.server.core.dashboard.model;

import com.melnodor.liveview.server.core.dashboard.Storage;
import com.melnodor.liveview.server.core.dashboard.SystemField;

import java.util.Objects;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Grants a principal the permission bits in {@code value} (see
 * {@link com.melnodor.liveview.server.core.dashboard.authz.Permissions}) on one resource, or on every
 * resource of a type when the resource id is {@link #ANY_RESOURCE_ID}.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Storage(name = "dbpermissions")
public class Permission extends BaseModel {

	/**
	 * Resource id standing for every resource of the permission's resource type.
	 */
	public static final Long ANY_RESOURCE_ID = -1L;

	@SystemField
	private String principal;

	@SystemField
	private ResourceType resourceType;

	@SystemField
	private Long resourceId;

	@SystemField
	private Integer value;

	public String getPrincipal() {
		return principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public ResourceType getResourceType() {
		return resourceType;
	}

	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}

	public Long getResourceId() {
		return resourceId;
	}

	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), principal, resourceType, resourceId, value);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		Permission other = (Permission) obj;
		return Objects.equals(principal, other.principal) && resourceType == other.resourceType
				&& Objects.equals(resourceId, other.resourceId) && Objects.equals(value, other.value);
	}

	@Override
	public String toString() {
		return "Permission [id=" + getId() + ", principal=" + principal + ", resourceType=" + resourceType
				+ ", resourceId=" + resourceId + ", value=" + value + ", author=" + getAuthor() + "]";
	}
}
