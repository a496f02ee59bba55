package com.melnodor.liveview.server.core.dashboard.storage;

/**
 * Raised when a resource to be saved, deleted or reset does not exist.
 */
public class ElementNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public ElementNotFoundException() {
        super();
    }

    public ElementNotFoundException(String message) {
        super(message);
    }
}
