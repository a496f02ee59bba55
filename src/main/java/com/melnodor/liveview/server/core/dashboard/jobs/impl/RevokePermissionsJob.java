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
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

/**
 * Revoke permissions job. Allows the user to revoke particular set of permissions to the given resources
 * for particular user.
 * 
 */
@JobInfo(
		name="lvweb-revoke", 
		displayName="lvweb-revoke", 
		description="Revoke from user the specified permissions for selected resources"
		)
public class RevokePermissionsJob extends BaseLVWebPermissionsJob {

	@JobParameterInfo(
			name="resource",
			description="The resources on which the permissions with be granted or revoked",
			required=true
			)
	private String resourceFilter;
	public void setResourceFilter(String resourceFilter) { this.resourceFilter = resourceFilter; }

	@JobParameterInfo(
			name="permissions",
			description="The permissions to grant for specified resources",
			required=true
			)
	private String permissions;
	public void setPermissions(String permissions) { this.permissions = permissions; }

	@Override
	protected JobOutput run(Subject subject) throws JobException, MissingJobParameterException, UnauthorizedException {
		JobProgressMonitor.Task task = progressMonitor.beginTask("lvweb-revoke", Integer.MIN_VALUE);
		try {
			// processRevoke edits these lists in place: fully revoked entries are removed and
			// partly revoked ones get a new value.
			BulkPermissions bulkPermissions = getExistingPermissions(subject, this.principal);

			// Get permission as integer value
			int value = Permissions.generateValue(this.permissions);

			ResourceFilter filter = new ResourceFilter(subject, metaDataService);

			// Get all the new permissions to revoke
			Set<Permission> modifiedPermissions = new HashSet<Permission>();
			// Storage is written only after the whole traversal, so an error on any resource
			// leaves every stored permission unchanged.
			List<Permission> permissionsToDelete = 
					processRevoke(subject, filter.getResources(this.resourceFilter), value, bulkPermissions, modifiedPermissions);

			// Now, delete previous permissions and save the new ones
			int deleted = deletePermissions(subject, permissionsToDelete);
			int updated = savePermissions(subject, modifiedPermissions);

			ArrayList<String> outputMessages = new ArrayList<String>(2);
			outputMessages.add(String.format("Updated %s and deleted %d permissions for %s", updated, deleted, this.principal));
			task.worked(outputMessages.get(0), Integer.MIN_VALUE);

			if(updateDashboards) {
				// Let's also re-create the consolidated dashboards for this user
				List<Dashboard> updatedDashboards = consolidateOwnedDashboards(subject, this.principal);
				outputMessages.add(String.format("Updated %d dashboards for %s", updatedDashboards.size(), this.principal));
			}
			// all outputs
			return new SimpleJobOutput("lvweb-revoke", outputMessages);
		} catch (Exception e) {
			task.errored(e.getMessage(), e);
		} finally {
			task.done(null);
		}

		return null;
	}

	/**
	 * Process every resource specified in the resource filter and get the delta for the new permissions for revocation and permissions already allowed.
	 * 
	 * @param subject
	 * @param resourceIterator
	 * @param value
	 * @param bulkPermissions
	 * @param modifiedPermissions
	 * @return
	 * @throws Exception
	 */
	private List<Permission> processRevoke(Subject subject, ResourceFilter.ResourceIterator resourceIterator, Integer value, BulkPermissions bulkPermissions, Set<Permission> modifiedPermissions) throws Exception {
		List<Permission> permissionsToDelete = new LinkedList<Permission>();

		while(resourceIterator.hasNext()) {
			Resource resource = resourceIterator.next();
			ResourceType rType = resource.getType();
			Long rId = resource.getId();

			// Placeholder resources standing for any element skip the existence and
			// personalization checks.
			if(!Permission.ANY_RESOURCE_ID.equals(rId)) {
				// Validate resource type and id
				BaseModel element = metaDataService.loadById(subject, rType, rId);
				if(element == null) {
					throw new ElementNotFoundException(rType.toTitleCaseString() + " with id as " + rId + " does not exist"); 
				}
				// Revoke permissions on "personalized" dashboard and pages is not supported
				// Personalized elements will have ogElemId as the id of the element corresponding to the original.
				if (element instanceof BaseMetaData) {
					BaseMetaData metaData = (BaseMetaData)element;
					// A personalized element fails the whole job, not just this resource.
					if(metaData.getOgElemId() != null && metaData.getOgElemId() != -1) {
						throw new UnsupportedOperationException (String.format(
								"Revoking permissions on personalized %s(s) is not supported", 
								rType.toString().toLowerCase()));
					}
				}
			}

			// lookup for existing permission for this resource
			ListIterator<Permission> permissionsListIterator = bulkPermissions.get(rType) == null ? 
					Collections.<Permission>emptyListIterator() :
						bulkPermissions.get(rType).listIterator();
					while(permissionsListIterator.hasNext()){
						Permission permission = permissionsListIterator.next();
						// Matching uses the exact id within the type, so revoking on a placeholder
						// only affects permissions stored for that placeholder id, not per-element
						// ones.
						if(permission.getResourceId().equals(rId)) {
							// perform revocation by bit toggling
							int newValue = permission.getValue() & (~value);
							if(newValue == 0) {
								// Delete this permission and remove from "authorize" permissions list
								permissionsListIterator.remove();
								permissionsToDelete.add(permission);
							} else {
								permission.setValue(newValue);
								modifiedPermissions.add(permission);
							}
						}
					}

					// Process children of this resource
					while(resourceIterator.hasChildren()) {
						permissionsToDelete.addAll(processRevoke(subject, resourceIterator.nextChild(), value, bulkPermissions, modifiedPermissions));
					}
		}

		return permissionsToDelete;
	}
}
