package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.Job;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.jobs.LoggingJobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.model.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.BaseModelComparator;
import com.melnodor.liveview.server.core.dashboard.model.Dashboard;
import com.melnodor.liveview.server.core.dashboard.model.Page;
import com.melnodor.liveview.server.core.dashboard.model.PageSpecificLinkage;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.Resource;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.service.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

/**
 * <pre>
 *  Base LiveView Web Job which consolidates utility methods for other jobs/tasks.
 * Note: Each instance of this class by itself is a job
 * </pre> 
 *
 */
abstract class BaseLVWebJob extends Job {
	
	/**
	 * consolidates dashboards owned by the principal. It removes inaccessible pages, adds any missing pages and corrects/updates the default page id of the dashboard.
	 * <pre>
	 * 1. This is utility method whcih is usedd in other background jobs. It can be added as a sub-task to other jobs.
	 * 2. Logic for consolidating dashboards:
	 * 		2.1 if user has any dashboard which it creates from UI or import then update those dashboards
	 * 		2.2 if the user has access to no pages, then don't add any pages to any dashboards even if they have UPDATE permissions to the dashboard.
	 * 		2.3 if user (i.e. principal) has owner permissions to any of the dashboards, then update those dashboards and ignore the rest.
	 * 		2.4 else if user don't have ANY permssions (have read is also not allowed, then create a dashboard for them and link all accessible pages to the dashboards.
	 * 3. Removal of pages, dashbaords (for example creating an external connection replacing existing dashboards) is not handled by this method. It should be handled by 
	 * 		respective methods/jobs triggering the action.
	 * </pre>
	 * @param subject shiro subject performing the action
	 * @param principal user whose dashboards needs to be consolidated
	 * @return consolidated dashbaords
	 * @throws MetaDataException if any internal error occurs
	 * @throws UnauthorizedException if user is not authorized to consolidate dashboards. 
	 * @throws ElementNotFoundException if owned dashboard is not found
	 * @throws StaleElementException if dashboards are stale and has modified by another user while updating
	 */
	protected List<Dashboard> consolidateOwnedDashboards(final Subject subject, final String principal) throws MetaDataException, UnauthorizedException, ElementNotFoundException, StaleElementException {
		// Integer.MIN_VALUE opens a task with no known total. Every worked call below passes it
		// too, so this task only logs and never moves the job's percentage.
		JobProgressMonitor.Task task = this.progressMonitor.beginChildTask("Consolidating dashboards", Integer.MIN_VALUE);
		try {
			List<Dashboard> consolidatedDashboards = new LinkedList<Dashboard>();
			List<Dashboard> accessibleDashboards = getElementsHavingPermissions(subject, principal, ResourceType.DASHBOARD, Permissions.READ);
			List<Dashboard> updateableDashboards = getElementsHavingPermissions(subject, principal, ResourceType.DASHBOARD, Permissions.UPDATE);
			List<Dashboard> ownedDashboards = getElementsOwnedBy(subject, principal, ResourceType.DASHBOARD);
						
			// update both accessible dashboards and updateable dashboards by removing the owned dashboards. As owned dashboard takes priority over accessible/updatable dashboards
			accessibleDashboards.removeAll(ownedDashboards);
			updateableDashboards.removeAll(ownedDashboards);
			
			List<Page> accessiblePages = getElementsHavingPermissions(subject, principal, ResourceType.PAGE, Permissions.READ);
			// Sorting by created date sets the order in which new pages are appended and which
			// page becomes a new dashboard's default.
			Collections.sort(accessiblePages, new BaseModelComparator(BaseModelComparator.FIELD.createdDate));
			List<Long> accessiblePageIds = getIds(accessiblePages);
			
			// owned dashboards takes priority. if no owned dashboards are there, then normal conflict resolution also applies
			if (ownedDashboards.isEmpty()) {
				// if principal has access to the dashboards (but don't have any permissions to update the dashboard), then we won't alter any dashboards for them
				if (!accessibleDashboards.isEmpty() && updateableDashboards.isEmpty()) {
					// Dashboards the principal can see but not update are left unchanged, and
					// nothing is reported as consolidated.
					task.done(String.format("Found %d dashboard(s) which %s can access, skipping dashboard consolidation", accessibleDashboards.size(), principal));
					return Collections.emptyList();
				}
				
				// Without owned dashboards, the updateable ones become the targets. When those are
				// empty too, the next block may create a dashboard instead.
				ownedDashboards = new LinkedList<Dashboard>(updateableDashboards);
			}
			
			// if user doesn't have any dashboards but they have access to pages so create a dashboard
			if (ownedDashboards.isEmpty() && !accessiblePageIds.isEmpty()) {
				// create a dashboard for the user
				Dashboard dashboard = new Dashboard();
				dashboard.setAuthor(principal);
				dashboard.setPageIds(accessiblePageIds);
				dashboard.setDefaultPageId(accessiblePageIds.get(0));
				dashboard = metaDataService.create(subject, ResourceType.DASHBOARD, dashboard);
				
				// set permissions for the owner
				Permission permission = new Permission();
				permission.setAuthor(principal);
				permission.setPrincipal(principal);
				permission.setResourceType(ResourceType.DASHBOARD);
				permission.setResourceId(dashboard.getId());
				// Grants the principal the value of Permissions.ANY allowed on top of 0. This new
				// dashboard is not added to ownedDashboards or to the returned list.
				permission.setValue(Permissions.ANY.allow(0));
				metaDataService.create(subject, ResourceType.PERMISSION, permission);
				task.worked(String.format("Created dashboard for %s with %d pages", principal, accessiblePageIds.size()), Integer.MIN_VALUE);
			}
			
			// For each target, existing pages keep their order, inaccessible ones are dropped, and
			// accessible pages not yet listed are appended. Example: pages [3, 9, 3] with
			// accessible pages [3, 5] become [3, 5]. The repeated 3 is dropped because the first
			// match already took it out of the copy.
			for (Dashboard dashboard : ownedDashboards) {
				boolean save = false;
				List<Long> currAccessiblePageIds = new LinkedList<Long>(accessiblePageIds);

				// remove inaccessible pages from the dashboard and add new accessible pages
				List<Long> pageIds = dashboard.getPageIds();
				ListIterator<Long> pageIdsListIterator = pageIds.listIterator();
				while (pageIdsListIterator.hasNext()) {
					Long pageId = pageIdsListIterator.next();
					
					boolean contains = currAccessiblePageIds.contains(pageId);
					
					if (!contains) {
						pageIdsListIterator.remove();
						save = true;
					} else {
						// pageId is a Long, so this calls remove(Object) by value, not remove(int)
						// by index.
						currAccessiblePageIds.remove(pageId);
					}
				}
				save = save || currAccessiblePageIds.size() > 0;
				pageIds.addAll(currAccessiblePageIds);

				// update the default page of the dashboard
				if (!pageIds.contains(dashboard.getDefaultPageId())) {
					// The default page falls back to the first remaining page, or to null when no
					// pages are left.
					dashboard.setDefaultPageId(pageIds.isEmpty() ? null : pageIds.get(0));
					save = true;
					task.worked(String.format("Setting default page in dashboard for %s to %d", principal, pageIds.isEmpty() ? null : pageIds.get(0)), Integer.MIN_VALUE);
				}
				
				if (save) {
					metaDataService.save(subject, ResourceType.DASHBOARD, dashboard);
					// The count logged is all accessible pages, not just the ones added.
					task.worked(String.format("Updated dashboard for %s with %d pages", principal, accessiblePageIds.size()), Integer.MIN_VALUE);
					// Only dashboards that changed and were saved are returned.
					consolidatedDashboards.add(dashboard);
				}
			}
			
			task.done(null);
			return consolidatedDashboards;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Get all elements of the specified resource type for which the principal has specified permissions. Please also note that all linkages in the dashboard pages will be ignored.
	 * @param subject shiro subject performing the action
	 * @param principal user whose access is to be checked
	 * @param resourceType type of element to be fetched
	 * @param permissions list of permissions to be used as filter. All the specified permissions are combined and if the linked permission value of the element (for the specified principal) satisfies all
	 * 						the specified permissions, then the element will be part of the returned list.
	 * @return list of elements having specifed permissions for the principal.
	 * @throws MetaDataException if element is not accessible because of internal error
	 */
	protected <T extends BaseModel> List<T> getElementsHavingPermissions(final Subject subject, final String principal, final ResourceType resourceType, final Permissions... permissions) throws MetaDataException {
		// At least one permission is required; with none, allows would accept every record.
		if (permissions == null || permissions.length == 0) {
			throw new IllegalArgumentException("no permissions specified");
		}
		
		SearchQuery query = new SearchQuery();
		query.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, resourceType);
		query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, principal);
		
		// Permission records are matched by principal and resource type, and their order sets the
		// order of the result.
		try (CloseableIterator<Permission> searchedPermissions = metaDataService.load(subject, ResourceType.PERMISSION, query)) {
			List<T> elements = new LinkedList<T>();
			while (searchedPermissions.hasNext()) {
				Permission searchedPermission = searchedPermissions.next();
				
				// the element is accessible if it satisfies all the permissions specified
				if (!allows(searchedPermission, permissions)) {
					continue;
				}
				
				// fetch the element by its ID
				T element = metaDataService.loadById(subject, resourceType, searchedPermission.getResourceId());
				
				// Records whose element no longer loads are skipped. An element with several
				// matching permission records is added once per record.
				if (element != null) {
					// filter out any linkage which are not part of any dashboards - we don't want to show inner linkages to user
					if (element instanceof BaseMetaData) {
						Long ogElemId = ((BaseMetaData)element).getOgElemId();
						// Elements whose ogElemId is anything other than null or -1 are left out.
						if (ogElemId != null && ogElemId != -1) {
							continue;
						}
						elements.add(element);
					} else {
						elements.add(element);
					}
				}
			}
			return elements;
		} catch (IOException e) {
			// An IOException, including one raised while closing the iterator, is wrapped as
			// MetaDataException.
			throw new MetaDataException(e);
		}
	}

	private boolean allows(final Permission actualPermission, final Permissions... permissions) {
		for (Permissions permission : permissions) {
			if (!permission.isAllowed(actualPermission.getValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get all elements of the specified resource type which are owned by the provided principal
	 * @param subject shiro subject performing the action
	 * @param principal owner of the element
	 * @param resourceType resourcetype of the element
	 * @return list of elements owned by the principal
	 * @throws MetaDataException if element is not accessible because of internal error
	 */
	protected <T extends BaseModel> List<T> getElementsOwnedBy(final Subject subject, final String principal, final ResourceType resourceType) throws MetaDataException  {
		// The ANY filter runs first. Ownership is then checked as the principal, through a
		// simulated subject, rather than as the calling subject.
		List<T> elements = getElementsHavingPermissions(subject, principal, resourceType, Permissions.ANY);
		
		Subject principalAsSubject = getSimulatedSubject(principal);
		ListIterator<T> elementsListIterator = elements.listIterator(); 
		while (elementsListIterator.hasNext()) {
			T element = elementsListIterator.next(); 
			
			boolean isOwnedBy = metaDataService.isOwnedBy(principalAsSubject, resourceType, element);
			if (!isOwnedBy) {
				elementsListIterator.remove();
			}
		}
		return elements;
	}
	
	/**
	 * Get IDs of the element collection provided
	 * @param elements list of elements
	 * @return list of IDs
	 */
	protected <T extends BaseModel> List<Long> getIds(final Collection<T> elements){
		List<Long> ids = new ArrayList<Long>(elements.size());
		for (T element : elements) {
			ids.add(element.getId());
		}
		return ids;
	}
	
	/**
	 * A job of the given class run as a step of this one: same stores, meta-data service and
	 * logger, run as the given subject. Its tasks go to this job's log, since a progress monitor
	 * holds one job's main task only.
	 */
	protected <T extends Job> T createJob(final Class<T> jobClass, final Subject subject) throws JobException {
		try {
			T job = jobClass.getDeclaredConstructor().newInstance();
			job.setPersistentStoreFactory(persistentStoreFactory);
			job.setMetaDataService(metaDataService);
			job.setLogger(logger);
			LoggingJobProgressMonitor jobProgressMonitor = new LoggingJobProgressMonitor();
			jobProgressMonitor.setLogger(logger);
			job.setProgressMonitor(jobProgressMonitor);
			job.setSubject(subject);
			return job;
		} catch (ReflectiveOperationException e) {
			throw new JobException(e);
		}
	}

	protected Subject getSimulatedSubject(final String principal) {
		if (principal == null) {
			throw new IllegalArgumentException();
		}
		return new JobSubject(principal);
	}

	protected Dashboard getDefaultDashboard(final Subject subject, final String principal) throws MetaDataException {
		List<Dashboard> dashboards = getElementsOwnedBy(subject, principal, ResourceType.DASHBOARD);
		if (!dashboards.isEmpty()) {
			// The earliest owned dashboard by created date is the default. Returns null when the
			// principal owns none.
			Collections.sort(dashboards, new BaseModelComparator(BaseModelComparator.FIELD.createdDate));
			return dashboards.get(0);
		}
		return null;
	}
	
	protected <T extends BaseModel> T create(final JobProgressMonitor.Task task, final Subject subject, final String author, final String principal, final ResourceType type, final T element, final int permissionValue) throws UnauthorizedException, MetaDataException{
		element.setAuthor(author);
		// Created and modified dates are cleared before create. The permission below uses the id
		// returned by create, not the one on the input element.
		element.setCreatedDate(null);
		element.setModifiedDate(null);
		T newElement = metaDataService.create(subject, type, element);
		
		task.worked("Created " + newElement, Integer.MIN_VALUE);
		
		// add permissions for the new element
		Permission permission = new Permission();
		permission.setAuthor(author);
		permission.setPrincipal(principal);
		permission.setResourceType(type);
		permission.setResourceId(newElement.getId());
		permission.setValue(permissionValue);
		
		permission = metaDataService.create(subject, ResourceType.PERMISSION, permission);
		task.worked("Created " + permission, Integer.MIN_VALUE);
		
		return newElement;
	}

	protected void consolidateUpdateableDashboards(final Subject subject, final String principal, final List<Dashboard> updateableDashboards, final List<Resource> deletedResources) throws MetaDataException, ElementNotFoundException, StaleElementException {
		if (!updateableDashboards.isEmpty()) {
			for (Dashboard updateableDashboard : updateableDashboards) {
				int removed = 0;
				ListIterator<Long> pageIdsListIterator = updateableDashboard.getPageIds().listIterator();
				while (pageIdsListIterator.hasNext()) {
					Long pageId = pageIdsListIterator.next();
					// Matching relies on Resource equality for type PAGE and the page id.
					if (deletedResources.contains(new Resource(ResourceType.PAGE, pageId))) {
						pageIdsListIterator.remove();
						removed++;
					}
				}
				
				// The dashboard is saved only when at least one page was removed.
				if (removed > 0) {
					metaDataService.save(subject, ResourceType.DASHBOARD, updateableDashboard);
					System.out.println(String.format("Removed %d pages from dashboard[id=%d]", removed, updateableDashboard.getId()));
				}
			}
		}
	}
	
	protected String toString(final BaseModel element) {
		// Linkages get their own summary with card ids; every other model uses its own toString.
		if (element instanceof PageSpecificLinkage) {
			PageSpecificLinkage pageSpecificLinkage = (PageSpecificLinkage)element;
			return new StringBuilder()
				.append("Linkage[id=")
				.append(pageSpecificLinkage.getId())
				.append(", name=")
				.append(pageSpecificLinkage.getName())
				.append(", modifiedDate=")
				.append(pageSpecificLinkage.getModifiedDate())
				.append(", author=")
				.append(pageSpecificLinkage.getAuthor())
				.append(", sourceCardId=")
				.append(pageSpecificLinkage.getSourceCardId())
				.append(", targetCardId=")
				.append(pageSpecificLinkage.getTargetCardId())
				.append("]")
				.toString();
		}
		return element.toString();
	}
	
}
