package com.melnodor.liveview.server.core.dashboard.jobs;

/**
 * Raised when a job is run without one of its required parameters.
 */
public class MissingJobParameterException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;
}
