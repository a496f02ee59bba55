/*
 * Removes a principal from dashboard storage. Before deleting anything, it collects the dashboards
 * the principal may update. It then walks every permission granted to the principal, deleting each
 * element the principal owns (tested through a simulated subject) and then the permission itself.
 * A second pass deletes permissions the principal authored for others. Finally, the remaining
 * updateable dashboards and the deleted resources go to consolidateUpdateableDashboards.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.jobs.MissingJobParameterException;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.Dashboard;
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
import java.util.LinkedList;
import java.util.List;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(name="lvweb-delete", displayName="lvweb-delete", description =
        "Deletes a user completely from LiveView Web storage. All the created/personalized resources will be deleted and all the permissions associated with the user will also be deleted.")
public class DeletePrincipalJob extends BaseLVWebJob {

    @JobParameterInfo(name = "user", description = "The user/principal to be reset", required = true)
    private String principal;

    public DeletePrincipalJob() {
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    @Override
    protected JobOutput run(Subject subject)
            throws JobException, MissingJobParameterException,
            UnauthorizedException {

        JobProgressMonitor.Task task = progressMonitor.beginTask("Delete User", Integer.MIN_VALUE);
        task.worked("Deleting " + principal, Integer.MIN_VALUE);
        // This is created before the try, so a failure here is neither reported on the task nor
        // wrapped in JobException.
        Subject userSubject = getSimulatedSubject(principal);
        try {                        
            // The list is taken before any deletion; owned dashboards are dropped from it as they
            // are deleted, leaving only dashboards the principal could update but did not own.
            List<Dashboard> updateableDashboards = getElementsHavingPermissions(subject, this.principal, ResourceType.DASHBOARD, Permissions.UPDATE);
            SearchQuery searchQuery = new SearchQuery();
            searchQuery.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, principal);
            List<Resource> deletedResources = new LinkedList<>();
            //Delete all permissions of the principal and the elements it owns
            try (CloseableIterator<Permission> permissions = metaDataService.load(subject, ResourceType.PERMISSION, searchQuery)) {
                BaseModel element;
                while (permissions.hasNext()) {
                    Permission permission = permissions.next();
                    // When the element cannot be loaded, only its permission is deleted.
                    element = metaDataService.loadById(subject, permission.getResourceType(), permission.getResourceId());
                    if (element != null && metaDataService.isOwnedBy(userSubject, permission.getResourceType(), element)) {
                        //The principal owns the element, so it is deleted
                        task.worked("Deleting " + element + "...", Integer.MIN_VALUE);
                        metaDataService.delete(subject, permission.getResourceType(), element.getId());
                        // Each deleted element is recorded by type and id for the consolidation
                        // step at the end.
                        deletedResources.add(new Resource(permission.getResourceType(), element.getId()));
                        if (permission.getResourceType().compareTo(ResourceType.DASHBOARD) == 0) {
                            // The removal depends on the loaded element being equal to the
                            // matching entry in the list.
                            updateableDashboards.remove(element);
                        }
                        task.worked(element + " has been deleted", Integer.MIN_VALUE);                        
                    }
                    task.worked("Deleting " + permission + "...", Integer.MIN_VALUE);
                    // The permission is deleted whether or not its element was.
                    metaDataService.delete(subject, ResourceType.PERMISSION, permission.getId());
                    task.worked(permission + " has been deleted", Integer.MIN_VALUE);
                }
            }            
            
            searchQuery = new SearchQuery();
            searchQuery.addCondition("author", SearchCondition.OPERATOR.EQUAL_TO, principal);
            // Requiring a different principal leaves out the principal's own permissions, which
            // the first pass already deleted.
            searchQuery.addCondition("principal", SearchCondition.OPERATOR.NOT_EQUAL_TO, principal);
            try (CloseableIterator<Permission> permissions = metaDataService.load(subject, ResourceType.PERMISSION, searchQuery)) {
                while (permissions.hasNext()) {
                    Permission permission = permissions.next();
                    task.worked("Deleting " + permission + "...", Integer.MIN_VALUE);
                    metaDataService.delete(subject, ResourceType.PERMISSION, permission.getId());
                    task.worked(permission + " has been deleted", Integer.MIN_VALUE);
                }
            }    
            
            consolidateUpdateableDashboards(subject, principal, updateableDashboards, deletedResources);
            task.done(null);
        } catch (MetaDataException | IOException | ElementNotFoundException | StaleElementException e) {
            task.errored(e.getMessage(), e);
            throw new JobException(e);
        }
        return null;
    }
}
