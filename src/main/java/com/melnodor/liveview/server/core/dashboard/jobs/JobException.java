package com.melnodor.liveview.server.core.dashboard.jobs;

/**
 * Raised when a job cannot be created or fails while running.
 */
public class JobException extends Exception {
    private static final long serialVersionUID = 1L;

    public JobException(String message) {
        super(message);
    }

    public JobException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobException(Throwable cause) {
        super(cause);
    }
}
