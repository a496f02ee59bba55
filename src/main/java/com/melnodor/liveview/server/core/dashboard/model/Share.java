package com.melnodor.liveview.server.core.dashboard.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The principals a resource is shared with, each with the permission bits granted.<br>
 * <br>
 * Permissions are kept in the order given, duplicates included, so a request listing a principal
 * twice can be told apart from one listing it once.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Share {

	private Long resourceId;

	private Collection<SharePermission> permissions = new ArrayList<SharePermission>();

	public Share() {
	}

	public Long getResourceId() {
		return resourceId;
	}

	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}

	public Collection<SharePermission> getPermissions() {
		return permissions;
	}

	public void setPermissions(Collection<SharePermission> permissions) {
		this.permissions = permissions == null ? new ArrayList<SharePermission>() : permissions;
	}

	@Override
	public int hashCode() {
		return Objects.hash(resourceId, permissions);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Share other = (Share) obj;
		return Objects.equals(resourceId, other.resourceId) && Objects.equals(permissions, other.permissions);
	}

	/**
	 * One principal's share. Shares are told apart, and ordered, by principal alone: one principal
	 * has one share on a resource.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public static class SharePermission implements Comparable<SharePermission> {

		private String principal;

		private Integer value;

		public SharePermission() {
		}

		public String getPrincipal() {
			return principal;
		}

		public void setPrincipal(String principal) {
			this.principal = principal;
		}

		public Integer getValue() {
			return value;
		}

		public void setValue(Integer value) {
			this.value = value;
		}

		@Override
		public int compareTo(SharePermission other) {
			if (principal == null || other.principal == null) {
				return principal == null ? (other.principal == null ? 0 : -1) : 1;
			}
			return principal.compareTo(other.principal);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(principal);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			return Objects.equals(principal, ((SharePermission) obj).principal);
		}
	}
}
