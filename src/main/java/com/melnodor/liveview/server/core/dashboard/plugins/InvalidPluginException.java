package com.melnodor.liveview.server.core.dashboard.plugins;

/**
 * Raised when a plugin folder or jar cannot be read or its META-INF/plugin.json is not valid.
 */
public class InvalidPluginException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidPluginException(String message) {
        super(message);
    }

    public InvalidPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
