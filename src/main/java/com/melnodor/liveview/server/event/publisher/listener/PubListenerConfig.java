/*
 * Listener settings: a callback period in milliseconds and whether to report only changes.
 */
package com.melnodor.liveview.server.event.publisher.listener;

public interface PubListenerConfig {
	Long getCallBackMillis();
	boolean onlyChanges();
}
