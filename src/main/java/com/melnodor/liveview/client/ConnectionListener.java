package com.melnodor.liveview.client;

import java.util.EventObject;

/**
 * Told when a connection closes, whether by close() or because the server went away.
 */
public interface ConnectionListener {
    /** The event's source is the connection. */
    void connectionClosed(EventObject event);
}
