/*
 * Replaces the stored data with the contents of a zip produced by export. The job first erases
 * everything, privileged permissions included, and then reads each persistable type through a zip
 * persistor keyed by the lowercased storage name of the type's schema, importing its elements. The
 * version record is written after all other types, and the migration job runs last. The zip-backed
 * store for each type is stopped after it is read, even on failure. Only a local run is accepted,
 * and the job returns no output.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.BulkPermissions;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.model.StoredVersion;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.service.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchemaProvider;
import com.melnodor.liveview.server.core.dashboard.storage.StoredVersionUtils;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordZipFilePersistor;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(name = "import_db", displayName = "lvweb-import-db",
         description = "import data from a zip file produce via export. Existing data is wiped out")
public class ImportDBJob extends BaseLVWebJob
{
    /**
     * Required; read once per persistable type, each time through a new zip persistor.
     */
    @JobParameterInfo(name = "file", description = "The zip file which contains the data to be imported", required = true)
    private File dbFile;

    public void setDbFile(File dbFile)
    {
        this.dbFile = dbFile;
    }

    @Override
    protected JobOutput run(Subject subject) throws IllegalArgumentException, UnauthorizedException, JobException
    {
        // A non-null remote host rejects the run before any data is erased.
        if (getRemoteHost() != null)
        {
            throw new IllegalArgumentException("import_db can only be run locally");
        }

        JobProgressMonitor.Task task = progressMonitor.beginTask("db-import");
        try
        {
            // The store is erased before the zip is read, so imported elements land in an empty
            // store.
            wipeOut(subject);
            StoredVersion version = null;
            for (ResourceType rType : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE))
            {
                @SuppressWarnings("rawtypes")
                Class clazz = rType.compareTo(ResourceType.PERMISSION) == 0 ? BulkPermissions.class : rType.getClazz();
                StorageRecordZipFilePersistor persistor = new StorageRecordZipFilePersistor(dbFile,
                                                                        StorageSchemaProvider.getSchema(rType)
                                                                                             .getStorageName()
                                                                                             .toLowerCase(),
                                                                        clazz);
                PersistentStore pStore = persistentStoreFactory.getPersistentStore(rType, persistor);
                try
                {

                if (rType.compareTo(ResourceType.VERSION) == 0)
                {
                    // Keep the last stored version; it is written once all other resources are imported
                    try (CloseableIterator<StoredVersion> storedVersions = pStore.load(null))
                    {
                        while (storedVersions.hasNext())
                        {
                            // Each record overwrites the previous one, so only the last one read
                            // is kept; if there are none, version stays null and no version is
                            // written.
                            version = storedVersions.next();
                        }
                    }
                }
                else
                {
                    int count = 0;
                    try (CloseableIterator<BaseModel> elementsIterator = pStore.load(null))
                    {
                        while (elementsIterator.hasNext())
                        {
                            BaseModel element = elementsIterator.next();
                            task.worked("Importing " + toString(element) + "...");
                            // Each element is imported under a simulated subject for its recorded
                            // author rather than as the caller, so authorship comes from the zip.
                            metaDataService.importMetaData(getSimulatedSubject(element.getAuthor()), rType, element);
                            count++;
                        }
                        task.worked("Imported " + count + " " + rType.toString().toLowerCase() + "(s)...");
                    }
                }

                }
                finally
                {
                    // Stops the zip-backed store even when an import throws.
                    pStore.stop();
                }
            }
            if (version != null)
            {
                // Looks up the version in the live store; since the erase skips VERSION, a record
                // can still be there.
                StoredVersion stored = StoredVersionUtils.getStoredVersion(persistentStoreFactory);
                if (stored == null)
                {
                    // No version is stored yet, so the exported one is created as new.
                    metaDataService.create(subject, ResourceType.VERSION, version);
                }
                else
                {
                    // saved over the stored one, however old the export's date (an H2 store's is 0)
                    version.setModifiedDate(stored.getModifiedDate());
                    metaDataService.save(subject, ResourceType.VERSION, version);
                }
                task.worked("Imported " + toString(version) + "...");
            }
            // Migration runs last, after every resource and the version record are in place.
            doMigrate(subject);
        }
        catch (MetaDataException | IOException | StorageException | ElementNotFoundException | StaleElementException e)
        {
            throw new JobException(e);
        }
        // The import produces no job output.
        return null;
    }

    /**
     * Calls the erase job's eraseDB inside a child task rather than running that job, so no
     * separate output is produced; preservation is turned off so privileged users' permissions are
     * deleted too.
     */
    private void wipeOut(Subject subject) throws StorageException, IOException, MetaDataException, JobException
    {
        JobProgressMonitor.Task task = progressMonitor.beginChildTask("db_wipeout");
        task.worked("Wiping out existing data...");
        EraseDBJob eraseDBJob = createJob(EraseDBJob.class, subject);
        eraseDBJob.setPreservePrivilegedUsers(false);
        Map<ResourceType, EraseDBJob.Counts> perTypeErasedCounts = eraseDBJob.eraseDB(task, subject);
        // The map is a HashMap, so the order of these per-type lines is not fixed.
        for (Map.Entry<ResourceType, EraseDBJob.Counts> entry : perTypeErasedCounts.entrySet())
        {
            if (entry.getValue().getDeleted() > 0)
            {
                task.worked("Deleted " + entry.getValue().getDeleted() + " " + entry.getKey().toString().toLowerCase()
                        + "(s)...");
            }
        }
    }

    /**
     * Runs the migration job synchronously through call; a JobException it throws passes up, and
     * the done message is then never posted.
     */
    private void doMigrate(Subject subject) throws UnauthorizedException, IllegalArgumentException, JobException
    {
        JobProgressMonitor.Task task = progressMonitor.beginChildTask("db_migrate");
        task.worked("Migrating data...");
        createJob(MigrateDBJob.class, subject).call();
        task.done("Migrated data...");
    }

}
