/*
 * One-shot listener: a caller polls or waits on the future, which holds the first status event
 * delivered. Its identity comes from a random ID, so each instance equals only itself.
 */
package com.melnodor.liveview.server.event.publisher.listener;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.event.publisher.PubExceptionEvent;
import com.melnodor.liveview.server.event.publisher.PubStatusEvent;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Listener that completes a future with the next publisher status event, and cancels it on an exception event.
 */
public class PubListenerForPolling implements PubListener {
	private CompletableFuture<PubStatusEvent> pubStatFuture = new CompletableFuture<>();
	
	// Unique identifier for each polling listener instance
	private final String FORMAT_FOR_POLL_PUB = String.format("POLL_%s", UUID.randomUUID().toString());
	
	@Override
	public void onEvent(PubStatusEvent pubEvent) {
		// complete has no effect once the future is done, so later status events are dropped.
		pubStatFuture.complete(pubEvent);
	}

	@Override
	public void onException(PubExceptionEvent pubException) {
		// A future that is already completed stays completed, so the cancel then changes nothing.
		pubStatFuture.cancel(true);
	}

	@Override
	public PubListener setPublisherConfig(PubListenerConfig pubListenerConfig) throws LiveViewException {
		throw new UnsupportedOperationException();
	}

	@Override
	public PubListenerConfig getPublisherConfig() throws LiveViewException {
		throw new UnsupportedOperationException();
	}

	public CompletableFuture<PubStatusEvent> getPubStatFuture() {
		return pubStatFuture;
	}

	@Override
	public String getListenerIdentifier() {
		return FORMAT_FOR_POLL_PUB;
	}

	@Override
	public boolean equals(PubListener other) {
		// This is an overload, not equals(Object), so hash-based collections do not use it.
		return getListenerIdentifier().equals(other.getListenerIdentifier());
	}

	@Override
	public String toString() {
		return getListenerIdentifier();
	}
	
}
