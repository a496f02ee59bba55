package com.melnodor.liveview.server.core.dashboard.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Encapsulates workspace permissions across resource types for bulk
 * operations.
 *
 */
public class BulkPermissions extends HashMap<ResourceType, List<Permission>> {

	private static final long serialVersionUID = -1170494613937635968L;

	/**
	 * Adds the passed permission under its resource type.
	 * 
	 * @param permission Workspace permission.
	 */
	public void addPermission(Permission permission) {
		ResourceType resourceType = permission.getResourceType();
		// A list is created on first use for each resource type. Nothing checks for duplicates, so
		// adding the same permission twice stores it twice.
		List<Permission> permissions = super.get(resourceType);
		if (permissions == null) {
			permissions = new LinkedList<Permission>();
			super.put(resourceType, permissions);
		}
		
		permissions.add(permission);
	}
	
	/**
	 * Adds each of the passed permissions under its resource type.
	 * 
	 * @param permissions Workspace permissions.
	 */
	public void addPermissions(List<Permission> permissions) {
		for (Permission permission : permissions) {
			addPermission(permission);
		}
	}
	
	/**
	 * Removes the passed permission from
	 * this instance's own collection of permissions.
	 * 
	 * @param permission Permission to remove.
	 */
	public void removePermission(Permission permission) {
		ResourceType resourceType = permission.getResourceType();
		List<Permission> permissions = super.get(resourceType);
		// Removes one equal element only. A list emptied this way stays in the map, so its
		// resource type is still a key.
		if (permissions != null) {
			permissions.remove(permission);
		}
	}
	
	/**
	 * Removes the passed permissions from
	 * this instance's own collection of permissions.
	 * 
	 * @param permissions Permissions to remove.
	 */
	public void removePermissions(List<Permission> permissions) {
		for (Permission permission : permissions) {
			removePermission(permission);
		}
	}
}
