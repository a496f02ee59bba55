/*
 * Builds and owns one PersistentStore per persistable resource type, choosing H2-backed or
 * file-backed stores from the liveview.web.pstore.type system property. start() must run before
 * getPersistentStore(type) or the listener methods, which otherwise throw IllegalStateException.
 * stop() stops and drops every store, closes the H2 connection and lets start() run again. H2
 * stores share one lazily opened embedded connection. Each file store gets a persistor that writes
 * under an lv-metadata subdirectory named after its schema's storage name, and gets the injected
 * file watcher only when modification scanning is enabled.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.persistence.ldm.h2.EmbeddedH2DB;
import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.model.BulkPermissions;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.service.FileWatcherService;
import com.melnodor.liveview.server.core.dashboard.storage.file.PermissionsStorageRecordPersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.file.SingleElementStorageRecordPersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordFilePersistor;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordPersistor;
import com.melnodor.liveview.server.core.dashboard.storage.h2.H2PersistentStore;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * A factory to create persistent stores.<br>
 * Creates one persistent store per persistable resource type, backed by H2 or by files depending on the
 * <code>liveview.web.pstore.type</code> property (H2 by default).
 *
 */
public final class PersistentStoreFactory {
    private static final String DB_SUB_DIR = "lv-metadata";

    /**
     * Null until the first start(); it is then kept after stop(), and getStorageType() returns it.
     */
    private PSTORE_TYPE storageType;
    private Map<ResourceType, PersistentStore> stores;
    private FileWatcherService fileWatcherService;
    private Connection connection;
    /**
     * Set only after every store was built, so a failed start() leaves getPersistentStore(type)
     * throwing.
     */
    private volatile boolean started;

    public PersistentStoreFactory() throws Exception {
        loadStorageRegistry();
    }

    private void loadStorageRegistry() {
    }

    public final void setFileWatcherService(FileWatcherService fileWatcherService) {
        this.fileWatcherService = fileWatcherService;
    }

    public void start() throws StorageException {
        if (!started) {
            // The value is compared, ignoring case, with each PSTORE_TYPE's toString(). A missing
            // or unmatched value leaves the type null, and the check below then falls back to H2.
            String typeVal = Util.getSystemProperty("liveview.web.pstore.type");

            for (PSTORE_TYPE pstoreType : PSTORE_TYPE.values()) {
                if (pstoreType.toString().equalsIgnoreCase(typeVal)) {
                    this.storageType = pstoreType;
                    break;
                }
            }

            if (this.storageType == null) {
                this.storageType = PSTORE_TYPE.H2;
            }

            try {
                // A fresh map on each start, so a restart after stop() rebuilds every store.
                stores = new HashMap<>();
                for (ResourceType resourceType : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)) {
                    // getSchema throws IllegalArgumentException for a type with no schema; the
                    // catch below wraps that into a StorageException.
                    StorageSchema storageSchema = StorageSchemaProvider.getSchema(resourceType);
                    PersistentStore pStore = null;

                    if (storageType.compareTo(PSTORE_TYPE.H2) == 0) {
                        // H2 stores are started here, while file stores are started inside
                        // getPersistentStore(type, persistor).
                        pStore = new H2PersistentStore(resourceType, getConnection());
                        pStore.start();
                    } else if (storageType.compareTo(PSTORE_TYPE.FILE) == 0) {

                        Class<?> clazz = resourceType.getClazz();
                        // Permissions are persisted as one BulkPermissions object rather than as
                        // the type's own class, which matches the
                        // PermissionsStorageRecordPersistentStore chosen for PERMISSION.
                        if (resourceType.compareTo(ResourceType.PERMISSION) == 0) {
                            clazz = BulkPermissions.class;
                        }

                        pStore = getPersistentStore(resourceType, new StorageRecordFilePersistor(clazz,
                                getBaseDirectory(storageSchema), getFileWatcherService()));
                    }

                    stores.put(resourceType, pStore);
                }
            } catch (Exception e) {
                // Any failure, including the directory checks, aborts the whole start; started
                // stays false.
                throw new StorageException(String.format("could not create %s persistent store", storageType.toString()), e);
            }
            this.started = true;
        }
    }

    /**
     * The root is the DB_DIR_PROPERTY value when it is non-empty, else the liveview.project.out
     * system property, else the current directory. It must exist, be a directory, and be readable
     * and writable. For a storage name "Dashboards" under root /out the result is
     * /out/lv-metadata/dashboards, created if absent.
     */
    private File getBaseDirectory(StorageSchema storageSchema) throws StorageException {
        String rootDir = LiveViewProperties.H2Service.DB_DIR_PROPERTY;
        if (Util.isEmpty(rootDir)) {
            rootDir = Util.getSystemProperty("liveview.project.out");

            if (Util.isEmpty(rootDir)) {
                rootDir = ".";
            }
        }

        File root = new File(rootDir);

        if (!root.exists()) {
            throw new StorageException(root.toString() + " does not exist");
        }

        if (!root.isDirectory()) {
            throw new StorageException(root.toString() + " is not a directory");
        }

        if (!root.canRead()) {
            throw new StorageException(root.toString() + " is not readable");
        }

        if (!root.canWrite()) {
            throw new StorageException(root.toString() + " is not writable");
        }

        File baseDir = new File(root, DB_SUB_DIR + File.separator + storageSchema.getStorageName().toLowerCase());
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }

        return baseDir;
    }

    private FileWatcherService getFileWatcherService() {
        // Without scanning enabled, file persistors get null and so no watcher.
        if (Boolean.valueOf(LVWebProperties.FILE_STORE_MODIFICATION_SCAN_ENABLED)) {
            return fileWatcherService;
        }
        return null;
    }

    private Connection getConnection() throws SQLException, LiveViewException {
        // Opened once and reused by every H2 store until stop() closes it and clears the field.
        if (connection == null) {
            connection = EmbeddedH2DB.getInstance().getConnection();
        }

        return connection;
    }

    public PSTORE_TYPE getStorageType() {
        return this.storageType;
    }

    public PersistentStore getPersistentStore(ResourceType type) {
        if (!started) {
            throw new IllegalStateException(String.format("%s has not been started...", this.getClass().getSimpleName()));
        }

        // Returns null for a type that has no store, such as a type that is not persistable.
        return stores.get(type);
    }

    /**
     * The store built here is started but not put in the factory's map, so callers of this method
     * own it and must stop it themselves.
     */
    public PersistentStore getPersistentStore(ResourceType type, StorageRecordPersistor persistor) throws StorageException {
        PersistentStore pStore;

        if (type.compareTo(ResourceType.PERMISSION) == 0) {
            pStore = new PermissionsStorageRecordPersistentStore(type).setRecordPersistor(persistor);
        } else {
            pStore = new SingleElementStorageRecordPersistentStore(type).setRecordPersistor(persistor);
        }

        pStore.start();
        return pStore;
    }

    public boolean addPersistentStoreChangeListener(ResourceType type, PersistentStoreChangeListener listener) {
        // The type must have a store, since the call goes straight to the looked-up store.
        return getPersistentStore(type).addPersistentStoreChangeListener(listener);
    }

    public final boolean removePersistentStoreChangeListener(ResourceType type, PersistentStoreChangeListener listener) {
        return getPersistentStore(type).removePersistentStoreChangeListener(listener);
    }

    public void stop() {
        for (PersistentStore store : stores.values()) {
            store.stop();
        }
        stores.clear();

        if (this.connection != null) {
            try {
                // Close failures are ignored, and the field is cleared, so the next start opens a
                // new connection.
                this.connection.close();
            } catch (SQLException ignore) {}
            this.connection = null;
        }

        this.started = false;
    }
}
