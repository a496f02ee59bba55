/*
 * Adds no methods to EntityEventHandler; it is the type that events hold as their handler.
 */
package com.melnodor.liveview.server.event;

public interface OutgoingEventNotifier extends EntityEventHandler {}
