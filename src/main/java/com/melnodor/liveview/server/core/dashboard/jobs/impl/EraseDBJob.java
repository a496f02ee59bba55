/*
 * Deletes, through the metadata service, every persistable resource the calling subject can load,
 * one type at a time, and then deletes the permissions. Deleted and skipped tallies are kept per
 * type in Counts objects. run wraps eraseDB in a progress task and returns the tallies as job
 * output. eraseDB is public, so another job can call it directly with its own task, as the import
 * job does. preservePrivilegedUsers decides whether permissions granted on any resource survive,
 * so it must be set before eraseDB runs.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.jobs.SimpleJobOutput;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(name = "erase_db", displayName = "lvweb-erase-db", description = "Wipes out existing data")
public class EraseDBJob extends BaseLVWebJob
{
    /**
     * Defaults to true, so a plain run keeps every permission granted on any resource; the import
     * job sets it to false before erasing.
     */
    @JobParameterInfo(name = "preservePrivilegedUsers", description = "Whether to preserve privileged users")
    private boolean preservePrivilegedUsers = true;

    public void setPreservePrivilegedUsers(boolean preservePrivilegedUsers)
    {
        this.preservePrivilegedUsers = preservePrivilegedUsers;
    }

    @Override
    protected JobOutput run(Subject subject) throws IllegalArgumentException, UnauthorizedException, JobException
    {
        JobProgressMonitor.Task task = progressMonitor.beginTask("db-erase");
        try
        {
            task.worked("Wiping out existing data...");
            try
            {
                Map<ResourceType, Counts> perTypeCounts = eraseDB(task, subject);
                task.done("Wiped out existing data...");
                return new SimpleJobOutput("erase-db-results", perTypeCounts);
            }
            catch (MetaDataException | IOException | StorageException e)
            {
                // The error is reported on the task before it is rethrown, and the outer catch
                // then wraps the same exception in a JobException; on success the task is marked
                // done and the per-type map becomes the output.
                task.errored(e.getMessage(), e);
                throw e;
            }
        }
        catch (MetaDataException | IOException | StorageException e)
        {
            throw new JobException(e);
        }
    }

    /**
     * The result map gets an entry only for types whose store exists, plus a PERMISSION entry in
     * every case. VERSION never appears, so the stored version record outlives the erase. Deletion
     * goes element by element over what loadAll returns for the given subject.
     */
    public Map<ResourceType, Counts> eraseDB(JobProgressMonitor.Task task, Subject subject)
            throws StorageException, IOException, MetaDataException
    {
        Map<ResourceType, Counts> perTypeCounts = new HashMap<>();
        for (ResourceType rType : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE))
        {
            // VERSION is left alone, and PERMISSION is handled after the loop, once every other
            // type has been deleted.
            if (rType.compareTo(ResourceType.VERSION) == 0 || rType.compareTo(ResourceType.PERMISSION) == 0)
            {
                continue;
            }
            PersistentStore persistentStore = persistentStoreFactory.getPersistentStore(rType);
            if (persistentStore.exists())
            {
                Counts counts = new Counts();
                // The entry is registered before deleting, so an existing but empty store still
                // shows up in the result with zero deletions.
                perTypeCounts.put(rType, counts);
                try (CloseableIterator<BaseModel> elements = metaDataService.loadAll(subject, rType))
                {
                    while (elements.hasNext())
                    {
                        BaseModel element = elements.next();
                        try
                        {
                            metaDataService.delete(subject, rType, element.getId());
                        }
                        catch (ElementNotFoundException e)
                        {
                            // Already deleted
                        }
                        // An element that vanished between load and delete is still counted as
                        // deleted.
                        counts.incrementDeleted();
                    }
                    if (counts.getDeleted() > 0)
                    {
                        task.worked("Deleted " + counts.getDeleted() + " " + rType.toString().toLowerCase() + "(s)...");
                    }
                }
            }
            // This runs whether or not the store existed: a legacy store whose data has been
            // migrated is removed as a whole, not just emptied.
            if (rType.isLegacy() && persistentStore.hasBeenMigrated())
            {
                persistentStore.delete();
            }
        }

        // The permissions are all read before any is deleted, the caller's own last and its grant on
        // any resource at the very end: once that grant is gone, the caller sees no other permission.
        List<Permission> permissions = new ArrayList<>();
        try (CloseableIterator<Permission> visible = metaDataService.loadAll(subject, ResourceType.PERMISSION))
        {
            while (visible.hasNext())
            {
                permissions.add(visible.next());
            }
        }
        String caller = IdentityFactory.getIdentity(subject).getId();
        // List.sort is stable, so load order is kept within each key. Example: other principals'
        // permissions get key 0, the caller's grant on a single resource gets 1, and the caller's
        // any-resource grant gets 2. The list [caller-any, other, caller-single] becomes [other,
        // caller-single, caller-any].
        permissions.sort(Comparator.comparing(p -> caller.equals(p.getPrincipal()) ? (isOnAnyResource(p) ? 2 : 1) : 0));
        Counts counts = new Counts();
        // Unlike the other types, PERMISSION always gets an entry, even when no permission was
        // loaded.
        perTypeCounts.put(ResourceType.PERMISSION, counts);
        for (Permission permission : permissions)
        {
            // With preservation on, every any-resource grant is skipped, the caller's included, so
            // the caller-last ordering only decides anything when preservation is off.
            if (preservePrivilegedUsers && isOnAnyResource(permission))
            {
                // Keep permissions granted on any resource, i.e. those of privileged users
                task.worked(String.format("Skipping %s...", permission.toString()));
                counts.incrementSkipped();
                continue;
            }
            try
            {
                metaDataService.delete(subject, ResourceType.PERMISSION, permission.getId());
            }
            catch (ElementNotFoundException e)
            {
                // Already deleted
            }
            // The permission is counted even when it was already gone.
            counts.incrementDeleted();
        }
        if (counts.getDeleted() > 0)
        {
            task.worked("Deleted " + counts.getDeleted() + " " + ResourceType.PERMISSION.toString().toLowerCase()
                    + "(s)...");
        }
        return perTypeCounts;
    }

    /**
     * True only when the type is ANY and the id is also the any-resource id; a grant typed ANY on
     * another id does not qualify.
     */
    private static boolean isOnAnyResource(Permission permission)
    {
        return permission.getResourceType().compareTo(ResourceType.ANY) == 0
                && permission.getResourceId().equals(Permission.ANY_RESOURCE_ID);
    }

    /**
     * Boxed Long tallies that start at zero. The package-private constructor and increment methods
     * leave changes to code in this package, while the getters are public for readers of the job
     * output.
     */
    public static final class Counts
    {
        private Long deleted = 0L;
        private Long skipped = 0L;

        Counts()
        {
        }

        void incrementDeleted()
        {
            deleted++;
        }

        /**
         * Adds a whole batch total rather than one.
         */
        void incrementDeleted(long deleted)
        {
            this.deleted += deleted;
        }

        void incrementSkipped()
        {
            skipped++;
        }

        void incrementSkipped(long skipped)
        {
            this.skipped += skipped;
        }

        public Long getDeleted()
        {
            return deleted;
        }

        public Long getSkipped()
        {
            return skipped;
        }
    }
}
