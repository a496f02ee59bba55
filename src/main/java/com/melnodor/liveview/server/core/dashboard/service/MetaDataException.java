package com.melnodor.liveview.server.core.dashboard.service;

/**
 * Raised when the metadata service cannot reach or use its stores.
 */
public class MetaDataException extends Exception {
    private static final long serialVersionUID = 1L;

    public MetaDataException(String message) {
        super(message);
    }

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetaDataException(Throwable cause) {
        super(cause);
    }
}
