/*
 * Immutable key naming a resource by type and id, usable in hash sets and as a map key because
 * equals and hashCode read the same two fields.
 */
package com.melnodor.liveview.server.core.dashboard.model;

import java.util.Objects;

/**
 * Names one resource by its type and id.
 *
 */
public class Resource {

	private final ResourceType type;

	private final Long id;

	public Resource(ResourceType type, Long id) {
		this.type = type;
		this.id = id;
	}

	public ResourceType getType() {
		return type;
	}

	public Long getId() {
		return id;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Resource other = (Resource) obj;
		// The type is compared by reference and the id by value, so two resources of one type with
		// null ids are equal.
		return type == other.type && Objects.equals(id, other.id);
	}

	@Override
	public String toString() {
		return type + "[id=" + id + "]";
	}
}
