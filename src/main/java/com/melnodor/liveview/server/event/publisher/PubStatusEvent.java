/*
 * Publisher status event, type key 11, that carries the last published and last persisted sequence
 * numbers and hands itself to a listener's onEvent. Its binary payload follows the publisher and
 * table names written by the parent.
 */
package com.melnodor.liveview.server.event.publisher;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.melnodor.liveview.server.event.publisher.listener.PubListener;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.io.IOException;
import java.util.Objects;

public class PubStatusEvent extends PublisherEvent {

	private static final long serialVersionUID = -1294335312390307522L;
	private final Long lastPublishedSN;
	private final Long lastPersistedSN;

	public PubStatusEvent(final String publisherName, final String tableName, final Long lastPublishedSN,
			final Long lastPersistedSN) {
		super(publisherName, tableName, (byte) 11, "pub_status");
		this.lastPublishedSN = lastPublishedSN;
		this.lastPersistedSN = lastPersistedSN;
	}
	
	public Long getLastPublishedSN() {
		return lastPublishedSN;
	}
	
	public Long getLastPersistedSN() {
		return lastPersistedSN;
	}

	@Override
	public void toBin(final ByteOrderedDataOutput tupleOut, final ByteOrderedDataOutput nonTupleOut) throws IOException {
		super.toBin(tupleOut, nonTupleOut);
		// Each number is written as a length-prefixed decimal string, and null is written as "-1";
		// e.g. 42 becomes length byte 2, then the characters 4 and 2.
		stringToBin(lastPublishedSN != null ? Long.toString(lastPublishedSN) : Long.toString(-1), nonTupleOut);
		stringToBin(lastPersistedSN != null ? Long.toString(lastPersistedSN) : Long.toString(-1), nonTupleOut);
	}

	@Override
	public void dispatch(final PubListener listener) {
		listener.onEvent(this);
	}

	@Override
	public JsonNode toJSON(JsonNodeFactory fact) {
		return null;
	}

	@Override
	public String toString() {
		return "ACK "+ super.getpublisherName()+" "+lastPublishedSN+" "+lastPersistedSN;
	}
	
	@Override
	public boolean equals(Object other) {
		// Equality compares only the two sequence numbers, so status events from different
		// publishers or tables with the same numbers are equal; null numbers match each other.
		if(!(other instanceof PubStatusEvent))
			return false;
		PubStatusEvent otherPSE = (PubStatusEvent)other;
		if(Objects.equals(this.lastPersistedSN,otherPSE.lastPersistedSN) && Objects.equals(this.lastPublishedSN,otherPSE.lastPublishedSN) )
			return true;
		return false;
	}
	
}
