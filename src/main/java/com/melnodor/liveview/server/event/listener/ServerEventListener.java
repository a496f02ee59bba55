/*
 * Empty marker type that the publisher listener interfaces extend.
 */
package com.melnodor.liveview.server.event.listener;

public interface ServerEventListener {}
