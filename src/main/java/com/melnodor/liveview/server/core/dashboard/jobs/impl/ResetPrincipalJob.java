/*
 * Resets one named principal by undoing their personalizations through a
 * PersonalizedMetaDataServiceImpl created for this run, started inside the try and stopped in
 * finally. For each Personalizations the principal owns, every overridden id and every deleted id
 * is passed to reset, with progress messages before and after. When resetAll is set, it also
 * deletes what the principal owns of each persistable type except dashboards and permissions, then
 * hands dashboards to the two consolidate methods. Failures are logged on the task and the job
 * returns null in every case.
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
import com.melnodor.liveview.server.core.dashboard.model.Personalizations;
import com.melnodor.liveview.server.core.dashboard.model.Resource;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.service.PersonalizedMetaDataServiceImpl;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(name = "reset_user", displayName = "Reset User", description = "Resets a user")
public class ResetPrincipalJob extends BaseLVWebJob {

	@JobParameterInfo(name = "user", description = "The user/principal to be reset", required = true)
	private String principal;

	@JobParameterInfo(name = "all", description = "reset all the resources including created", required = false)
	private boolean resetAll;

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public void setResetAll(boolean resetAll) {
		this.resetAll = resetAll;
	}

	@Override
	protected JobOutput run(Subject subject) throws JobException, MissingJobParameterException, UnauthorizedException {
		JobProgressMonitor.Task task = progressMonitor.beginTask("Resetting Principal", Integer.MIN_VALUE);

		// A new service instance is wired to the job's persistent store factory, so no state is
		// shared with other runs.
		PersonalizedMetaDataServiceImpl personalizedMetaDataService = new PersonalizedMetaDataServiceImpl();
		personalizedMetaDataService.setPersistentStoreFactory(persistentStoreFactory);

		try {
			task.worked("Resetting " + principal, Integer.MIN_VALUE);

			personalizedMetaDataService.start();
			// Set by any override or delete entry and used only for the closing summary message.
			boolean isNewPersonalizations = false;
			// Collects the type and id of each resource deleted under resetAll, for
			// consolidateUpdateableDashboards and the summaries.
			List<Resource> deletedResources = new LinkedList<>();

			// Resets and deletes run as this simulated principal, while the ownership and
			// permission queries use the calling subject.
			Subject principalAsSubject = getSimulatedSubject(principal);

			// Fetched before any deletion, so it reflects the principal's update rights at the
			// start of the run.
			List<Dashboard> updateableDashboards = getElementsHavingPermissions(subject, principal, ResourceType.DASHBOARD, Permissions.UPDATE);

			List<Personalizations> ppAll = getElementsOwnedBy(subject, principal, ResourceType.PERSONALIZATIONS);

			if (!ppAll.isEmpty()) {
				Map<ResourceType, Map<Long, Long>> overrides;
				for (Personalizations pp : ppAll) {

					overrides = pp.getOverrides();
					for (Map.Entry<ResourceType, Map<Long, Long>> entry : overrides.entrySet()) {
						for (Long personalizedId : entry.getValue().keySet()) {
							isNewPersonalizations = true;

							// The element is loaded before and after the reset only to label the
							// progress messages.
							task.worked(String.format("Resetting %s", personalizedMetaDataService.loadById(principalAsSubject, entry.getKey(), personalizedId)), Integer.MIN_VALUE);

							personalizedMetaDataService.reset(principalAsSubject, entry.getKey(), personalizedId);

							task.worked(String.format("%s has been reset", personalizedMetaDataService.loadById(principalAsSubject, entry.getKey(), personalizedId)), Integer.MIN_VALUE);
						}
					}

					Map<ResourceType, Set<Long>> deletes = pp.getDeletes();

					for (Map.Entry<ResourceType, Set<Long>> entry : deletes.entrySet()) {
						// Deleted ids go through the same reset call as overrides and also mark
						// personalizations as found.
						for (Long deletedId : entry.getValue()) {
							isNewPersonalizations = true;

							task.worked(String.format("Reverting delete of %s", personalizedMetaDataService.loadById(subject, entry.getKey(), deletedId)), Integer.MIN_VALUE);

							// reset will undo the delete
							personalizedMetaDataService.reset(principalAsSubject, entry.getKey(), deletedId);

							task.worked(String.format("Reverted delete of %s", personalizedMetaDataService.loadById(principalAsSubject, entry.getKey(), deletedId)), Integer.MIN_VALUE);
						}
					}
				}

			}
			if (resetAll) {
				List<? extends BaseModel> ownedElements;
				for (ResourceType type : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)) {
					// Dashboards and permissions are excluded from this per-type delete loop, and
					// dashboards are handled after it.
					if (type.compareTo(ResourceType.DASHBOARD) == 0 || type.compareTo(ResourceType.PERMISSION) == 0)
						continue;

					ownedElements = getElementsOwnedBy(subject, principal, type);

					for (BaseModel model : ownedElements) {
						task.worked(String.format("Deleting %s", model), Integer.MIN_VALUE);

						personalizedMetaDataService.delete(principalAsSubject, type, model.getId());
						deletedResources.add(new Resource(type, model.getId()));

						task.worked(String.format("Deleted %s", model), Integer.MIN_VALUE);
					}
				}
				// Dashboards the principal owns are taken out of the updateable list so the second
				// consolidation does not process them again.
				updateableDashboards.removeAll(consolidateOwnedDashboards(subject, principal));
				consolidateUpdateableDashboards(subject, principal, updateableDashboards, deletedResources);
			}

			// Reported only when there were neither override or delete entries nor deletions.
			if (!isNewPersonalizations && deletedResources.isEmpty())
				task.worked(String.format("No personalizations found for %s", principal), Integer.MIN_VALUE);

			if (resetAll && deletedResources.isEmpty())
				task.worked(String.format("No newly created resources found for %s", principal), Integer.MIN_VALUE);

			task.worked(principal + " resetted...", Integer.MIN_VALUE);
		} catch (Exception e) {
			task.errored("Could not reset " + principal, e);
		} finally {
			personalizedMetaDataService.stop();
			task.done(null);
		}
		// No JobOutput is produced, whether the reset succeeded or failed.
		return null;
	}

}
