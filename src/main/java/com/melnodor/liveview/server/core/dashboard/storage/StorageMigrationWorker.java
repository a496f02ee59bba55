/*
 * Base class for one storage migration step, tagged with the Version it migrates to.
 * StorageMigrator injects its logger and the store factory through the package-private setters
 * just before calling migrate(), so a subclass can rely on both being set inside migrate().
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.version.Version;

import org.slf4j.Logger;

public abstract class StorageMigrationWorker {
    protected Logger logger;
    protected Version version;
    protected PersistentStoreFactory persistentStoreFactory;

    public StorageMigrationWorker(Version version) {
        this.version = version;
    }

    void setLogger(Logger logger) {
        this.logger = logger;
    }

    void setPersistentStoreFactory(PersistentStoreFactory persistentStoreFactory) {
        this.persistentStoreFactory = persistentStoreFactory;
    }

    /**
     * A thrown StorageException ends the migration, and the steps after this one do not run.
     */
    protected abstract void migrate() throws StorageException;
}
