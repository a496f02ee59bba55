package com.melnodor.liveview.server.event.publisher;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.event.publisher.listener.PubListener;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.io.IOException;

/**
 * The Class PubExceptionEvent.
 */
public class PubExceptionEvent extends PublisherEvent {

	/** The constant serialVersionUID */
	private static final long serialVersionUID = -2730976306513850566L;

	/** The liveview exception. */
	private final LiveViewException lvException;

	/**
	 * Instantiates a new pub exceptionEvent.
	 *
	 * @param publisherName the publisherName name
	 * @param tableName the table name
	 * @param lvException the liveview exception
	 */
	public PubExceptionEvent(final String publisherName, final String tableName,
			LiveViewException lvException) {
		// Binary type key 12, JSON key "pub_exception".
		super(publisherName, tableName, (byte) 12, "pub_exception");
		this.lvException = lvException;
	}

	@Override
	public void dispatch(PubListener listener) {
		listener.onException(this);
	}

	@Override
	public void toBin(ByteOrderedDataOutput tupleOut, ByteOrderedDataOutput nonTupleOut) throws IOException {
		super.toBin(tupleOut, nonTupleOut);
		// After the publisher and table names, the layout is a 4-byte error code, then the
		// length-prefixed message.
		nonTupleOut.writeInt(lvException.getErrorCode());
		// The localized message must not be null, because stringToBin calls getBytes on it.
		stringToBin(lvException.getLocalizedMessage(), nonTupleOut);
	}


	@Override
	public JsonNode toJSON(JsonNodeFactory fact) {
		// This event has no JSON form; callers get null.
		return null;
	}
}
