/*
 * Grants one permission value to a principal on the resources a filter selects, creating
 * permissions where none exist and overwriting the value of those that do. run loads the
 * principal's BulkPermissions, turns the permissions parameter into a single value, and lets
 * processGrant walk the filtered resources and their children. processGrant sorts each resulting
 * permission into either a new list or an update list. The two lists are then created and saved,
 * owned dashboards are optionally consolidated, and the collected messages form the job's output.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.jobs.MissingJobParameterException;
import com.melnodor.liveview.server.core.dashboard.jobs.SimpleJobOutput;
import com.melnodor.liveview.server.core.dashboard.model.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.BulkPermissions;
import com.melnodor.liveview.server.core.dashboard.model.Dashboard;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.Resource;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(name = "lvweb-grant", displayName = "lvweb-grant", description = "grant user the specified permissions for selected resources")
public class GrantPermissionsJob extends BaseLVWebPermissionsJob {

	/**
	 * Filter expression handed to ResourceFilter.getResources; callers supply it under the
	 * parameter name resource.
	 */
	@JobParameterInfo(name = "resource", description = "The resources on which the permissions with be granted or revoked", required = true)
	private String resourceFilter;

	/**
	 * Turned by Permissions.generateValue into one int that every matched resource receives.
	 */
	@JobParameterInfo(name = "permissions", description = "The permissions to grant for specified resources", required = true)
	private String permissions;

	public void setResourceFilter(String resourceFilter) {
		this.resourceFilter = resourceFilter;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	@Override
	protected JobOutput run(Subject subject) throws JobException, MissingJobParameterException, UnauthorizedException {
		JobProgressMonitor.Task task = progressMonitor.beginTask("lvweb-grant", Integer.MIN_VALUE);

		try {
			BulkPermissions bulkPermissions = getExistingPermissions(subject, principal);
			int value = Permissions.generateValue(permissions);
			ResourceFilter filter = new ResourceFilter(subject, metaDataService);
			LinkedList<Permission> newPermissions = new LinkedList<>();
			LinkedList<Permission> updatedPermissions = new LinkedList<>();

			// processGrant fills newPermissions and updatedPermissions and may add empty per-type
			// lists to bulkPermissions; nothing is persisted until the two calls below.
			processGrant(subject, principal, filter.getResources(resourceFilter), value, bulkPermissions, newPermissions, updatedPermissions);

			int add = createPermissions(subject, newPermissions);
			int updated = savePermissions(subject, updatedPermissions);

			ArrayList<String> outputMessages = new ArrayList<String>(2);
			// The output always starts with this message; a second one is added only when
			// dashboards are updated.
			outputMessages.add(String.format("Created %d and updated %s permissions for %s", add, updated, principal));
			task.worked(outputMessages.get(0), -2.147483648E9);

			if (updateDashboards) {
				List<Dashboard> updatedDashboards = consolidateOwnedDashboards(subject, principal);
				outputMessages.add(String.format("Updated %d dashboards for %s", updatedDashboards.size(), principal));
			}

			return new SimpleJobOutput("lvweb-grant", outputMessages);
		} catch (Exception e) {
			// The exception message becomes the task error, and run then falls through to return
			// null.
			task.errored(e.getMessage(), e);
		} finally {
			task.done(null);
		}

		return null;
	}

	/**
	 * Recursive: for each resource from the iterator it validates the resource, finds or creates
	 * the matching permission and sets its value. It then descends into that resource's children
	 * with the same value and the same shared lists, so a parent and all its descendants receive
	 * one value.
	 */
	private void processGrant(Subject subject, String principal, ResourceFilter.ResourceIterator resourceIterator, Integer value, BulkPermissions bulkPermissions, LinkedList<Permission> newPermissions,
	        LinkedList<Permission> existingPermissions) throws Exception {
		String fallBackAuthor = IdentityFactory.getIdentity(subject).getId();

		while (resourceIterator.hasNext()) {
			BaseModel model = null;
			Resource resource = resourceIterator.next();
			ResourceType rType = resource.getType();
			Long rId = resource.getId();

			// The any-resource id skips loading and validation; any other id must name an existing
			// resource that is not personalized, meaning its ogElemId is null or -1.
			if (!Permission.ANY_RESOURCE_ID.equals(rId)) {
				model = metaDataService.loadById(subject, rType, rId);
				if (model == null) {
					throw new ElementNotFoundException(rType.toTitleCaseString() + " with id as " + rId + " does not exist");
				}

				if (model instanceof BaseMetaData) {
					BaseMetaData metaData = (BaseMetaData) model;
					if (metaData.getOgElemId() != null && metaData.getOgElemId() != -1) {
						throw new UnsupportedOperationException(String.format("Granting permissions on personalized %s(s) is not supported", rType.toString().toLowerCase()));
					}
				}
			}

			Permission permission = null;

			// Gives the lookup below a list to scan even for types on which the principal holds no
			// permissions yet.
			if (!bulkPermissions.containsKey(rType)) {
				bulkPermissions.put(rType, new LinkedList<>());
			}

			// A matching stored permission is queued for update. A resource reached twice is
			// queued only once.
			for (Permission existingPermission : (List<Permission>) (List) bulkPermissions.get(rType)) {
				if (existingPermission.getResourceId().equals(rId)) {
					permission = existingPermission;
					if (!existingPermissions.contains(existingPermission)) {
						existingPermissions.add(existingPermission);
					}
					break;
				}
			}

			// A resource already queued as new in this run, for example one reached both directly
			// and as a child, reuses that queued permission instead of creating a duplicate.
			for (Permission newPermission : newPermissions) {
				if ((newPermission.getResourceType().compareTo(rType) == 0) && newPermission.getResourceId().equals(rId)) {
					permission = newPermission;
					break;
				}
			}

			if (permission == null) {
				permission = new Permission();
				// The author comes from the resource's shell when a resource was loaded; for the
				// any-resource id it is the caller's identity id.
				permission.setAuthor(model == null ? fallBackAuthor : metaDataService.loadShellById(subject, rType, rId).getAuthor());
				permission.setPrincipal(principal);
				permission.setResourceType(rType);
				permission.setResourceId(rId);
				newPermissions.add(permission);
			}

			// Replaces the previous value rather than combining with it, so granting fewer
			// permissions narrows an existing permission.
			permission.setValue(value);
			while (resourceIterator.hasChildren()) {
				processGrant(subject, principal, resourceIterator.nextChild(), value, bulkPermissions, newPermissions, existingPermissions);
			}
		}
	}
}
