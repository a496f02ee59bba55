package com.melnodor.liveview.server.core.dashboard.plugins;

/**
 * Thrown when the stored configurations of plugin contributions could not be migrated.
 */
public class MigrationException extends Exception {
    private static final long serialVersionUID = 1L;

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
