/*
 * Lets event code ask whether a handler has been closed.
 */
package com.melnodor.liveview.server.event;

public interface EntityEventHandler {
	public boolean isClosed();
}
