/*
 * Heartbeat event with type key 7. Its binary form is that key byte alone, and its JSON form is
 * written by hand around the current wall-clock time instead of going through the Jackson tree.
 */
package com.melnodor.liveview.server.event;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.melnodor.liveview.server.core.Util;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.io.IOException;
import java.io.Writer;

public final class HeartbeatEvent extends AbstractEvent {

	private static final long serialVersionUID = -419769658720235862L;

	public HeartbeatEvent(final Object source) {
		super(source, (byte) 7, "heartbeat");
	}

	@Override
	public void toJSON(final Writer writer) throws IOException {
		//{"heartbeat":TIMESTAMP_LONG}
		writer.append('{');
		Util.appendJSONKey(writer, jsonEventType);
		// The timestamp is taken at write time, not when the event was created.
		writer.append(Long.toString(System.currentTimeMillis()));
		writer.append('}');
	}

	@Override
	public void toBin(final ByteOrderedDataOutput out) throws IOException {
		super.toBin(out);
	}

	@Override
	public void handleOutgoingRegisteration() {
		// NOOP
		
	}

	@Override
	public JsonNode toJSON(JsonNodeFactory fact) {
		// Returns null because toJSON(Writer) above writes the text directly.
		return null;
	}

	@Override
	public void setHandler(OutgoingEventNotifier handler) {
		
	}

	@Override
	public OutgoingEventNotifier getHandler() {
		return null;
	}
	
}
