/*
 * Event for a row removed from a query's result, tagged with binary key 5 and JSON type "remove".
 * Dispatch calls the listener's tupleRemoved. The XML output carries only the key as tid, and the
 * JSON output is just the base class's key fields. The binary output appends the removed row only
 * when the client has declared DATA_ON_REMOVE_MESSAGE.
 */
package com.melnodor.liveview.server.event.tuple;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.io.IOException;
import java.util.EnumSet;

public final class TupleRemovedEvent extends AbstractTupleEvent {

	private static final long serialVersionUID = 5392517046099392403L;
	
	/**
	 * The capability set passed here is ignored; capabilities are read later through
	 * getClientCapabilities.
	 */
	public TupleRemovedEvent(Object source, Long key, Tuple tuple, EnumSet<LiveViewClientCapability> clientCapabilities, QueryModel queryModel) {
		this(source, key, tuple, queryModel);
	}

	public TupleRemovedEvent(Object source, Long key, Tuple tuple, QueryModel queryModel) {
		super(source, key, tuple, (byte) 5, "remove", queryModel);
	}
	

	
	@Override
	public void dispatch(QueryEventListener listener) {
		listener.tupleRemoved(this);
	}

	@Override
	public Response.FetchQueryResults.Event toXML(short qid, Schema schema) {
		final Response.FetchQueryResults.Event e = toEvent(qid);
		// No field values are written to XML; the tid alone identifies the removed row.
		final Response.FetchQueryResults.Event.TupleRemoved tr = new Response.FetchQueryResults.Event.TupleRemoved();
		tr.setTid(getKey());
		e.setTupleRemoved(tr);
		return e;
	}
	
	@Override
	public void toBin(ByteOrderedDataOutput tupleOut, ByteOrderedDataOutput nonTupleOut) throws IOException {
		super.toBin(tupleOut, nonTupleOut);

		if (getClientCapabilities().contains(LiveViewClientCapability.DATA_ON_REMOVE_MESSAGE)) {
			// Data-on-remove and separately sent keys are expected not to occur together, so the
			// tuple stream holds either a key tuple or the row, never both. The check runs only
			// when assertions are enabled.
			assert !getClientCapabilities().contains(LiveViewClientCapability.ACCEPTS_SEPARATELY_TRANSMITTED_EXTENDED_KEYS);
			// Send the removed tuple's data with the remove record
			tupleToBin(tupleOut, getQueryModel().getSchema());
		}
	}
	
	@Override
	public void handleOutgoingRegisteration() {
		queryHandler.registerTupleRemoved();
	}
}
