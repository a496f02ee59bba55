/*
 * Event for a row added to a query's result, tagged with binary key 3 and JSON type "add".
 * Dispatch routes it to the listener's tupleAdded. Each output form appends the full row after
 * what the base class writes: XML through toTupleEventType, JSON under "data" or "tup", and binary
 * as a length-prefixed tuple of the query schema.
 */
package com.melnodor.liveview.server.event.tuple;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.RawValue;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.io.IOException;
import java.util.EnumSet;

public final class TupleAddedEvent extends AbstractTupleEvent {


	private static final long serialVersionUID = -3348873808992622536L;
	
	/**
	 * The capability set passed here is ignored; capabilities are read later through
	 * getClientCapabilities.
	 */
	public TupleAddedEvent(Object source, Long key, Tuple tuple, EnumSet<LiveViewClientCapability> clientCapabilities, QueryModel queryModel) {
		this(source, key, tuple, queryModel);
	}

	public TupleAddedEvent(Object source, Long key, Tuple tuple, QueryModel queryModel) {
		super(source, key, tuple, (byte) 3, "add", queryModel);
	}
	
	@Override
	public void dispatch(QueryEventListener listener) {
		listener.tupleAdded(this);
	}

	@Override
	public Response.FetchQueryResults.Event toXML(short qid, Schema schema) {
		Response.FetchQueryResults.Event e = toEvent(qid);
		e.setTupleAdded(this.toTupleEventType(schema));
		return e;
	}

	@Override
	public void toJSONContents(ObjectNode node) {
		super.toJSONContents(node);
		// The row is first copied into the query model's schema through the cached copier, and
		// that copy is what gets serialized.
		final Tuple outputTuple = makeSubTuple(getQueryModel().getSchema());
		// REST_API_v1 clients get the row under "data" with null fields included; other clients
		// get it under "tup" without them.
		if(getClientCapabilities().contains(LiveViewClientCapability.REST_API_v1)){
			node.putRawValue("data", new RawValue(TupleJSONUtil.toJSONString(outputTuple, EnumSet.of(TupleJSONUtil.Options.PREFER_MAP, TupleJSONUtil.Options.TIMESTAMP_AS_LONG, TupleJSONUtil.Options.INCLUDE_NULL_FIELDS))));
		}
		else {
			node.putRawValue("tup", new RawValue(TupleJSONUtil.toJSONString(outputTuple, EnumSet.of(TupleJSONUtil.Options.PREFER_MAP, TupleJSONUtil.Options.TIMESTAMP_AS_LONG))));
		}
	}
	
	@Override
	public void toBin(ByteOrderedDataOutput tupleOut, ByteOrderedDataOutput nonTupleOut) throws IOException {
		super.toBin(tupleOut, nonTupleOut);
		// Runs after the base toBin, so on the tuple stream any key tuple comes before the row.
		tupleToBin(tupleOut, getQueryModel().getSchema());
	}
	
	@Override
	public void handleOutgoingRegisteration() {
		queryHandler.registerTupleAdded();
	}
}
