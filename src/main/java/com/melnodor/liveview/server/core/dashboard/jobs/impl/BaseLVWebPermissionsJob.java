/*
 * Adds two job parameters to permission jobs: the target principal and a flag for updating
 * dashboards. Helpers here load, create, save and delete permission records through the meta-data
 * service. Each helper opens its own child task with Integer.MIN_VALUE as its total, logs a start
 * message, and calls done in a finally block, so the closing count is logged even if an exception
 * escapes. Create, save and delete catch failures one record at a time. They log each failure as a
 * task error, carry on with the remaining records, and return how many succeeded.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.model.BulkPermissions;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.shiro.subject.Subject;

public abstract class BaseLVWebPermissionsJob extends BaseLVWebJob {
	
	@JobParameterInfo(name = "user", description = "The user/principal", required = true)
	protected String principal;
	
	@JobParameterInfo(name = "updatedashboards", description = "update the dashboard with latest list of accessible pages")
	protected boolean updateDashboards;
	
	public void setPrincipal(String principal) {
		this.principal = principal;
	}
	
	public void setUpdateDashboards(boolean updateDashboards) {
		this.updateDashboards = updateDashboards;
	}

	/**
	 * Collects every permission held by the given principal, for all resource types, into one
	 * BulkPermissions. This uses the parameter, not the principal field. Because cnt is updated
	 * inside the loop, a load that fails partway still reports how many records were read before
	 * the failure.
	 */
	protected BulkPermissions getExistingPermissions(Subject subject, String principal) throws MetaDataException, IOException {
		JobProgressMonitor.Task task = progressMonitor.beginChildTask("Get Existing Permissions", Integer.MIN_VALUE);
		
		task.worked("Getting existing permissions for " + principal, Integer.MIN_VALUE);
		int cnt = 0;
		try{
			SearchQuery searchQuery = new SearchQuery();
			searchQuery.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, principal);
			
			BulkPermissions bulkPermissions = new BulkPermissions();
			
			// Try-with-resources closes the iterator when the loop ends. An IOException from
			// loading or closing is not caught here and reaches the caller.
			try(CloseableIterator<Permission> permissions = metaDataService.load(subject, ResourceType.PERMISSION, searchQuery)){
				while(permissions.hasNext()){
					bulkPermissions.addPermission(permissions.next());
					cnt++;
				}
			}
			return bulkPermissions;
		} finally{
			task.done("Found " + cnt + " existing permissions for " + principal);
		}
	}
	
	/**
	 * The messages name the job's principal field, not each permission's own principal. For
	 * example, with five permissions where one create throws, this returns 4 and logs one error.
	 */
	protected int createPermissions(Subject subject, LinkedList<Permission> permissions) {
		JobProgressMonitor.Task task = progressMonitor.beginChildTask("Create Permissions", Integer.MIN_VALUE);
		task.worked("Creating " + permissions.size() + " permissions for " + principal, Integer.MIN_VALUE);
		
		int add = 0;
		try{
			for(Permission permission: permissions){
				try {
					metaDataService.create(subject, ResourceType.PERMISSION, permission);
					add++;
				} catch (Exception e) {
					task.errored(String.format("could not create permission for %s/%d", permission.getResourceType(), permission.getResourceId()), e);
				}
			}
			return add;
		} finally {
			task.done("Created " + add + " permissions for " + principal);
		}
	}
	
	/**
	 * Returns after the finally block has logged the count. It returns the number of successful
	 * saves, not the size of the collection.
	 */
	protected int savePermissions(Subject subject, Collection<Permission> permissions) {
		JobProgressMonitor.Task task = progressMonitor.beginChildTask("Save Permissions", Integer.MIN_VALUE);
		task.worked("Saving " + permissions.size() + " permissions for " + principal, Integer.MIN_VALUE);
		int updated = 0;
		try{
			for(Permission permission: permissions){
				try {
					metaDataService.save(subject, ResourceType.PERMISSION, permission);
					updated++;
				} catch (Exception e) {
					task.errored(String.format("could not update permission for %s/%d", permission.getResourceType(), permission.getResourceId()), e);
				}
			}
		} finally {
			task.done("Saved " + updated + " permissions for " + principal);
		}
		return updated;
	}
	
	protected int deletePermissions(Subject subject, Collection<Permission> permissions) {
		JobProgressMonitor.Task task = progressMonitor.beginChildTask("Save Permissions", Integer.MIN_VALUE);
		task.worked("Deleting " + permissions.size() + " permissions for " + principal, Integer.MIN_VALUE);
		int deleted = 0;
		try{
			for(Permission permission: permissions){
				try {
					// A permission with a null id throws NullPointerException here. The catch
					// below logs it as an error for that record, and the loop continues.
					metaDataService.delete(subject, ResourceType.PERMISSION, permission.getId().longValue());
					deleted++;
				} catch (Exception e) {
					task.errored(String.format("could not delete permission for %s/%d", permission.getResourceType(), permission.getResourceId()), e);
				}
			}
		} finally {
			task.done("Deleted " + deleted + " permissions for " + principal);
		}
		return deleted;
	}

}
