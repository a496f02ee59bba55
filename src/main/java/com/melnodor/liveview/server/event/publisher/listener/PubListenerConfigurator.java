/*
 * Reads and replaces a listener's configuration; the setter returns a PubListener, and either call
 * may throw LiveViewException.
 */
package com.melnodor.liveview.server.event.publisher.listener;

import com.melnodor.liveview.client.LiveViewException;

public interface PubListenerConfigurator {
	public PubListener setPublisherConfig(PubListenerConfig pubListenerConfig) throws LiveViewException;
	public PubListenerConfig getPublisherConfig() throws LiveViewException;
}
