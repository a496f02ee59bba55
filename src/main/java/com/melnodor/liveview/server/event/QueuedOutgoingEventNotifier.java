/*
 * Outgoing-event handler that registers events, prepares them for dispatch and is told when events
 * have been written.
 */
package com.melnodor.liveview.server.event;

public interface QueuedOutgoingEventNotifier extends OutgoingEventNotifier {
	
	public void registerOutGoingEvent(AbstractEvent eventObj);
	public void eventsWritten();
	public void prepareToDispatch(final AbstractEvent aEvent);
	
}
