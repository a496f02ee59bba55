/*
 * Base for server events that serialize themselves either as a one-byte type key followed by
 * subclass fields on a binary stream, or as JSON through a Jackson tree. Subclasses supply the
 * tree and the handler accessors. The binary path chains: each override calls super first, so the
 * key byte stays ahead of the payload.
 */
package com.melnodor.liveview.server.event;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.EventObject;

public abstract class AbstractEvent extends EventObject {

	private static final long serialVersionUID = 1416932475143227009L;
	private final byte binaryEventKey;
	protected final String jsonEventType;
	protected OutgoingEventNotifier handler;

	public AbstractEvent(final Object source, final byte binaryTypeKey, final String jsonEventType) {
		super(source);
		this.binaryEventKey = binaryTypeKey;
		this.jsonEventType = jsonEventType;
	}

	public abstract void setHandler(OutgoingEventNotifier handler);
	
	public abstract OutgoingEventNotifier getHandler();
	
	public abstract void handleOutgoingRegisteration();
	
	public abstract JsonNode toJSON(JsonNodeFactory fact);
	
	/**
	 * tupleOut is unused here; only subclasses may write to it.
	 */
	public void toBin(final ByteOrderedDataOutput tupleOut, final ByteOrderedDataOutput nonTupleOut) throws IOException {
		nonTupleOut.writeByte(binaryEventKey);
	}
	
	/*
	 * Writes only the event key, for events such as the heartbeat
	 */
	protected void toBin(final ByteOrderedDataOutput nonTupleOut) throws IOException {
		nonTupleOut.writeByte(binaryEventKey);
	}
	

	public void toJSON(final Writer writer) throws IOException {
		new ObjectMapper().writeValue(writer, toJSON(JsonNodeFactory.instance));
	}
	
	// Writes the UTF-8 bytes of the string, prefixed by their 7-bit encoded length
	protected static void stringToBin(final String str, final ByteOrderedDataOutput out) {
		final byte[] bytes = str.getBytes(Charset.forName("utf-8"));
		write7BitEncodedInt(bytes.length, out);
		out.write(bytes);
	}

	/**
	 * Writes seven bits per byte, low bits first, and sets the high bit on every byte but the
	 * last; e.g. 300 gives 0xAC then 0x02. A negative number skips the loop and emits a single
	 * byte.
	 */
	private static void write7BitEncodedInt(final int number, final ByteOrderedDataOutput out) {
		int codedNumber = number;
		while (codedNumber >= 0x80) {
			out.write((byte) (codedNumber | 0x80));
			codedNumber >>= 7;
		}
		out.write((byte) codedNumber);
	}
}
