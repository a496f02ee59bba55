/*
 * Brings stored dashboard data up to the running version at startup. start() reads the version
 * record with id 1 from the VERSION store. It then runs, in list order, the workers registered for
 * the factory's storage type whose version is newer than the stored one, and finally creates or
 * updates the version record. Worker lists and worker objects are static, so all migrator
 * instances share them. The factory must be set and started before start() is called.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.model.StoredVersion;
import com.melnodor.liveview.server.core.dashboard.storage.h2.H2StorageTo_1_1_0_MigrationWorker;
import com.melnodor.liveview.server.core.dashboard.version.LVWebVersionInfo;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageMigrator {
    private static Logger LOGGER = LoggerFactory.getLogger(StorageMigrator.class);

    /**
     * Each list must be in ascending version order, because generateMigrationPath cuts it at the
     * first worker newer than the stored version. Adjacent workers may share a version.
     */
    private static Map<PSTORE_TYPE, List<StorageMigrationWorker>> workers = new HashMap<>();

    static {
        workers.put(
                PSTORE_TYPE.H2,
                Arrays.asList(new StorageMigrationWorker[] { new H2StorageTo_1_1_0_MigrationWorker(),
                new CardLVQuery_1_1_2_MigrationWorker(), new PermissionsAuthor_1_2_0_MigrationWorker(),
                new UnusedResourceCleanUp_1_2_0_MigrationWorker() }));

        workers.put(
                PSTORE_TYPE.FILE,
                Arrays.asList(new StorageMigrationWorker[] { new CardLVQuery_1_1_2_MigrationWorker(),
                new PermissionsAuthor_1_2_0_MigrationWorker(), new UnusedResourceCleanUp_1_2_0_MigrationWorker() }));
    }

    /**
     * Collapses runs of adjacent equal versions. For workers at versions A, B, B, C the path is A,
     * B, C. Equal versions that are not adjacent are both kept.
     */
    public List<Version> getMigrationPath(PSTORE_TYPE type) {
        List<StorageMigrationWorker> migrators = workers.get(type);
        List<Version> path = new LinkedList<>();
        Version prev = null;
        for (StorageMigrationWorker migrator : migrators) {
            if (prev != null && prev.equals(migrator.version)) {
                continue;
            }
            path.add(migrator.version);
            prev = migrator.version;
        }
        return path;
    }

    private PersistentStoreFactory storeFactory;

    /**
     * Handed to every worker before it runs.
     */
    private Logger logger = LOGGER;

    public StorageMigrator() {}

    public void setPersistentStoreFactory(PersistentStoreFactory storeFactory) {
        this.storeFactory = storeFactory;
    }

    /**
     * The logger of this migrator and its workers, by default the class's own.
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void start() throws StorageException, ElementNotFoundException {
        StoredVersion storedVersion = getStoredVersion();
        if (storedVersion == null) {
            logger.info("LiveViewWeb storage has no version information");
        } else {
            logger.info("LiveViewWeb storage is at {}", storedVersion.getVersion());
        }
        // Migration runs before the version is written, so a failed step leaves the old version
        // stored, and the next start tries the remaining steps again.
        migrate(storedVersion);
        createOrUpdateVersion(storedVersion);
    }

    private void migrate(StoredVersion storedVersion) throws StorageException {
        List<StorageMigrationWorker> migrationQueue = generateMigrationPath(storedVersion);
        if (migrationQueue.isEmpty()) {
            logger.info("No migration needed for LiveViewWeb storage...");
        }
        Version previousVersion = null;
        for (StorageMigrationWorker storageMigrationWorker : migrationQueue) {
            // Logs once per distinct target version when versions ascend, so workers sharing a
            // version produce one message.
            if (previousVersion == null || previousVersion.compareTo(storageMigrationWorker.version) < 0) {
                logger.info("Migrating LiveViewWeb storage to " + storageMigrationWorker.version.getValue());
            }
            storageMigrationWorker.setLogger(logger);
            storageMigrationWorker.setPersistentStoreFactory(this.storeFactory);
            storageMigrationWorker.migrate();
            previousVersion = storageMigrationWorker.version;
        }
    }

    private List<StorageMigrationWorker> generateMigrationPath(StoredVersion storedVersion) {
        // A storage type with no registered list yields an empty queue, so no migration runs.
        List<StorageMigrationWorker> migrators = workers.getOrDefault(storeFactory.getStorageType(), new ArrayList<>(0));
        // No stored version, as with new storage, runs every worker.
        if (storedVersion == null) {
            return migrators;
        } else {
            Version storedVersionVersion = new Version(storedVersion.getVersion());
            int startIdx = 0;
            for (StorageMigrationWorker migrator : migrators) {
                // Skips the leading workers whose version is not newer than the stored one. With a
                // stored version B and workers A, B, C, startIdx ends at 2 and only C runs.
                if (storedVersionVersion.compareTo(migrator.version, true) < 0) {
                    break;
                }
                startIdx++;
            }

            return migrators.subList(startIdx, migrators.size());
        }
    }

    /**
     * With no record, it creates id 1 with the component name as author and the current version.
     * An older stored version is overwritten with the current one, and both dates are reset. When
     * Version compares the two as equal but their strings differ, the string is rewritten the same
     * way. A newer stored version is left untouched.
     */
    private void createOrUpdateVersion(StoredVersion storedVersion) throws StorageException, ElementNotFoundException {
        if (storedVersion == null) {
            storedVersion = new StoredVersion();
            storedVersion.setId(1L);
            storedVersion.setAuthor(LVWebVersionInfo.INSTANCE.getComponentAsASCII());
            storedVersion.setVersion(LVWebVersionInfo.INSTANCE.getCompleteVersion());
            storedVersion.setCreatedDate(System.currentTimeMillis());
            storedVersion.setModifiedDate(storedVersion.getCreatedDate());
            storeFactory.getPersistentStore(ResourceType.VERSION).create(storedVersion);
            logger.info("Set LiveViewWeb storage version to {}", storedVersion.getVersion());
        } else {
            Version oldVersion = new Version(storedVersion.getVersion());
            Version currentVersion = new Version(LVWebVersionInfo.INSTANCE.getCompleteVersion());
            if (oldVersion.compareTo(currentVersion) < 0) {
                storedVersion.setVersion(LVWebVersionInfo.INSTANCE.getCompleteVersion());
                storedVersion.setCreatedDate(System.currentTimeMillis());
                storedVersion.setModifiedDate(storedVersion.getCreatedDate());
                storeFactory.getPersistentStore(ResourceType.VERSION).save(storedVersion);
                logger.info("Updated LiveViewWeb storage version from {} to {}", oldVersion.getValue(), storedVersion.getVersion());
            } else if (oldVersion.compareTo(currentVersion) == 0
                    && !storedVersion.getVersion().equals(LVWebVersionInfo.INSTANCE.getCompleteVersion())) {
                storedVersion.setVersion(LVWebVersionInfo.INSTANCE.getCompleteVersion());
                storedVersion.setCreatedDate(System.currentTimeMillis());
                storedVersion.setModifiedDate(storedVersion.getCreatedDate());
                storeFactory.getPersistentStore(ResourceType.VERSION).save(storedVersion);
                logger.info("Updated LiveViewWeb storage version from {} to {}", oldVersion.getValue(), storedVersion.getVersion());
            }
        }

    }

    private StoredVersion getStoredVersion() throws StorageException {
        PersistentStore versionStore = storeFactory.getPersistentStore(ResourceType.VERSION);
        // The version record always lives under id 1, matching the id used on creation; a null
        // result means no version is stored.
        return (StoredVersion) versionStore.loadById(1L);
    }

    /**
     * Nothing to release; the migrator does not stop the factory it was given.
     */
    public void stop() {
    }
}
