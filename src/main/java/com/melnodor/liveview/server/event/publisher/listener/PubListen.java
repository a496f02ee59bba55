/*
 * Callback pair for publisher events: onEvent receives status updates and onException receives
 * exception events, each reached through the event's dispatch method.
 */
package com.melnodor.liveview.server.event.publisher.listener;

import com.melnodor.liveview.server.event.listener.ServerEventListener;
import com.melnodor.liveview.server.event.publisher.PubExceptionEvent;
import com.melnodor.liveview.server.event.publisher.PubStatusEvent;

public interface PubListen extends ServerEventListener {
	public void onEvent(final PubStatusEvent pubEvent);
	public void onException(PubExceptionEvent pubException);
}
