/*
 * Watches directories through the default file system's WatchService and passes create, modify and
 * delete events on to FileChangeListener callbacks. Until start has created the service, or if
 * creating it failed, registerWatch returns -1 and unregisterWatch does nothing. The first
 * registerWatch starts one background thread. That thread takes signalled keys and hands them to
 * processWatchKey, which finds the ChangeListener stored under the key in the shared listeners
 * map. Each registration gets an id from idGenerator, which unregisterWatch later uses to find and
 * cancel its key. stop cancels every key and closes the service, which ends the thread's loop.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWatcherService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileWatcherService.class);

    /**
     * Each value carries the WatchEvent kinds it subscribes to. ALL stands for the three entry
     * kinds together.
     */
    public enum CHANGE {
        CREATED(StandardWatchEventKinds.ENTRY_CREATE), MODIFIED(StandardWatchEventKinds.ENTRY_MODIFY), DELETED(
                StandardWatchEventKinds.ENTRY_DELETE), ALL(StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);

        private WatchEvent.Kind[] kinds;

        private CHANGE(WatchEvent.Kind... kinds) {
            this.kinds = kinds;
        }
    }

    /**
     * incrementAndGet makes the first id 1, so registration ids never equal the -1 that
     * registerWatch returns when no service exists.
     */
    private AtomicLong idGenerator = new AtomicLong();

    /**
     * Written by registerWatch, unregisterWatch and stop, and read by the watch thread in
     * processWatchKey.
     */
    private ConcurrentHashMap<WatchKey, ChangeListener> listeners = new ConcurrentHashMap<WatchKey, ChangeListener>();

    private WatchService watchService;

    /**
     * Created by the first registerWatch and set back to null by stop, so a registration after a
     * restart starts a fresh thread.
     */
    private Thread watchEventProcessor;

    public FileWatcherService() {
    }

    /**
     * Creates the service only when none exists. An IOException is logged and leaves watchService
     * null, which turns registerWatch and unregisterWatch into no-ops.
     */
    public void start() {
        if (watchService == null) {
            try {
                watchService = FileSystems.getDefault().newWatchService();
                LOGGER.debug("File system watching is enabled...");
            } catch (IOException e) {
                LOGGER.error("File system watching is disabled...", e);
            }
        }
    }

    public long registerWatch(String path, FileChangeListener listener, CHANGE... changes) throws IOException {
        if (watchService == null) {
            return -1;
        }
        Path pathObj = FileSystems.getDefault().getPath(path);
        // A missing path raises IllegalArgumentException before any thread is started or any key
        // is registered.
        if (!pathObj.toFile().exists()) {
            throw new IllegalArgumentException(String.format("%s does not exist", path));
        }
        ChangeListener changeListener = new ChangeListener(pathObj, listener, changes);

        if (watchEventProcessor == null) {
            watchEventProcessor = new Thread(new Runnable() {

                @Override
                public void run() {
                    boolean keepRunning = true;
                    WatchKey key;
                    while (keepRunning) {
                        try {
                            // take blocks until a key is signalled. An interrupt is swallowed and
                            // the loop waits again; only ClosedWatchServiceException ends it.
                            key = watchService.take();
                            processWatchKey(key);
                        } catch (InterruptedException x) {
                        } catch (ClosedWatchServiceException cwse) {
                            keepRunning = false;
                        }

                    }
                }
            }, "WatchEvent Processor");
            watchEventProcessor.start();
        }
        WatchKey key;
        // The key is registered and stored while the listeners lock is held. processWatchKey takes
        // the same lock for its lookup, so it cannot look the key up before its listener is
        // stored.
        synchronized (listeners) {
            key = pathObj.register(watchService, changeListener.getEvents());

            LOGGER.debug("Watching {} for {} changes with key as {}", new Object[] { path,
                    Arrays.toString(changeListener.getEvents()), key.toString() });

            // Registering the same directory again returns the same WatchKey, so putIfAbsent keeps
            // the first listener. The new id is still returned, but no map entry holds it.
            listeners.putIfAbsent(key, changeListener);
        }

        return changeListener.id;
    }

    @SuppressWarnings("unchecked")
    private void processWatchKey(WatchKey key) {
        LOGGER.debug("Processing key {}", new Object[] { key.toString() });
        // Cancelled keys are invalid; their events are neither delivered nor reset.
        if (key.isValid()) {
            ChangeListener listener;
            synchronized (listeners) {
                listener = listeners.get(key);
            }
            if (listener == null) {
                // the key was unregistered meanwhile: its events are dropped and the watcher goes on
                key.pollEvents();
                return;
            }

            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind<?> kind = event.kind();

                // OVERFLOW carries no file context. Every other event's context is the entry name
                // relative to the watched directory.
                if (kind == StandardWatchEventKinds.OVERFLOW)
                    continue;

                // The filename is the
                // context of the event.
                WatchEvent<Path> pathEvent = (WatchEvent<Path>) event;

                // Callbacks run on the watch thread, so waiting for the lock here delays all later
                // events, in steps of 500 ms.
                if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                    // Wait until the file is no longer locked
                    waitForLockRelease(listener.path.resolve(pathEvent.context()));
                    listener.changeListener.created(listener.id, listener.path.toAbsolutePath().toString(), pathEvent
                            .context().toString());

                } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                    listener.changeListener
                            .deleted(listener.id, listener.path.toAbsolutePath().toString(),
                                    pathEvent.context().toString());
                } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                    // Wait until the file is no longer locked
                    waitForLockRelease(listener.path.resolve(pathEvent.context()));
                    listener.changeListener.modified(listener.id, listener.path.toAbsolutePath().toString(), pathEvent
                            .context().toString());
                }
            }
            // reset re-arms the key. Without it the directory would report no further events.
            key.reset();
        }

    }

    /**
     * Treats the file as locked while renaming it onto itself fails, and polls every 500 ms. A
     * file that no longer exists ends the wait, and an interrupt does not.
     */
    private void waitForLockRelease(Path path) {
        boolean fileHasLock = true;
        File f = path.toFile();
        while (fileHasLock) {
            fileHasLock = f.exists() && !f.renameTo(f);
            if (fileHasLock) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Scans every entry for a matching id; an unknown id changes nothing. Cancelling the key makes
     * it invalid, so processWatchKey skips any of its events still pending.
     */
    public void unregisterWatch(long id) {
        if (watchService == null) {
            return;
        }
        WatchKey key = null;
        ChangeListener changeListener = null;
        for (Map.Entry<WatchKey, ChangeListener> entry : listeners.entrySet()) {
            if (entry.getValue().id == id) {
                key = entry.getKey();
                changeListener = entry.getValue();
            }
        }
        if (key != null) {
            listeners.remove(key);
            key.cancel();
            LOGGER.debug("Stopped watching {} for {} changes", new Object[] { changeListener.path,
                    Arrays.toString(changeListener.getEvents()) });
        }

    }

    /**
     * Closing the service makes the thread's blocked take throw ClosedWatchServiceException, which
     * ends its loop. Clearing both fields lets start and registerWatch create a new service and
     * thread afterwards.
     */
    public void stop() throws IOException {
        if (watchService != null) {
            LOGGER.debug("Stopping file system watching...");

            for (WatchKey key : listeners.keySet()) {
                key.cancel();
            }
            listeners.clear();
            watchService.close();
            watchService = null;
            watchEventProcessor = null;
        }

    }

    /**
     * One registration: its id, the watched directory, the callback, and the CHANGE values
     * requested. Callbacks receive the directory in its absolute form.
     */
    private class ChangeListener {

        private long id;

        Path path;

        FileChangeListener changeListener;

        CHANGE[] changes;

        ChangeListener(Path path, FileChangeListener changeListener, CHANGE[] changes) {
            this.id = idGenerator.incrementAndGet();
            this.path = path;
            this.changeListener = changeListener;
            this.changes = changes;
        }

        @SuppressWarnings("rawtypes")
        WatchEvent.Kind[] getEvents() {
            Set<WatchEvent.Kind> events = new HashSet<>();
            for (CHANGE change : changes) {
                events.addAll(Arrays.asList(change.kinds));
            }
            // Convert to an array
            return events.toArray(new WatchEvent.Kind[events.size()]);
        }
    }

    /**
     * Each method gets the registration id, the absolute watched directory and the changed entry's
     * name relative to it.
     */
    public static interface FileChangeListener {

        void created(long id, String path, String fileName);

        void modified(long id, String path, String fileName);

        void deleted(long id, String path, String fileName);
    }

}
