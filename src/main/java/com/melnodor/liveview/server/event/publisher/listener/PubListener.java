/*
 * Combines the callbacks and configuration with an identifier and an equals overload that takes a
 * PubListener.
 */
package com.melnodor.liveview.server.event.publisher.listener;

public interface PubListener extends PubListen,PubListenerConfigurator {
	String getListenerIdentifier();
	boolean equals(final PubListener other);
}
