package com.melnodor.liveview.server.table.publisher;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.sb.Tuple;

import java.util.UUID;

/**
 * A null object implementation of {@link TablePublisher} which has no backing data store.
 * Upserts and {@link TablePublisher#getLastPublishedId()} are not supported.
 */
public abstract class TabPubUnReal implements TablePublisher {

	private final String container;
	
	public TabPubUnReal(String container) {
		this.container = container;
	}
	
	public String getContainerName() {
		return container;
	}

	@Override
	public final void upsert(Long id, String CQSDataUpdatePredicate, Boolean CQSDelete, Tuple tuple)
			throws LiveViewException {
		// Final, so no subclass can accept writes; every upsert throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public final Long getLastPublishedId() throws LiveViewException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		return;
	}
	
	public boolean equals(TabPubUnReal tabPub) {
		// Compares the random UUID set at construction, so two instances match only when they are
		// the same instance.
		return this.uuid.equals(tabPub.uuid);
	}
	
	private final UUID uuid = UUID.randomUUID();
}
