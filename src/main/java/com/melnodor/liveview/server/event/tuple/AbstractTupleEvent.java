/*
 * Base for row-level query events. It holds the row key, the tuple and the query model, and writes
 * the parts shared by add, update and remove. toBin writes the key to the non-tuple stream. For a
 * key of 0, when the client accepts separately sent keys, it also writes a length-prefixed key
 * tuple to the tuple stream. Subclasses call super first and then append their own payload. Tuple
 * conversion goes through makeSubTuple, which reuses a copier cached in the QueryModel for each
 * schema pair.
 */
package com.melnodor.liveview.server.event.tuple;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.RawValue;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.internal.protocol.jaxb.TupleType;
import com.melnodor.liveview.server.core.Util;
import com.melnodor.liveview.server.event.query.AbstractQueryEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.util.FunctionalCopier;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.io.IOException;
import java.util.EnumSet;

import org.eclipse.jetty.io.EofException;

public abstract class AbstractTupleEvent extends AbstractQueryEvent {

	private static final long serialVersionUID = -1417520973130893070L;
	
	/**
	 * A key of 0 means the row has no internal id and is identified by its key fields; any other
	 * value is sent as is. It must not be null, because toBin and toJSONContents unbox it.
	 */
	protected final Long key;
	protected final Tuple tuple;
	protected final QueryModel queryModel;
	
	
	public AbstractTupleEvent(Object source, Long key, Tuple tuple, byte binaryEventKey, String jsonEventType, QueryModel queryModel) {
		super(source, binaryEventKey, jsonEventType);
		this.key = key;
		this.tuple = tuple;
		this.queryModel = queryModel;
	}
	
	public final Long getKey() {
		return key;
	}
	
	public final Tuple getTuple() {
		return tuple;
	}
	
	@Override
	public void toBin(ByteOrderedDataOutput tupleOut,
			ByteOrderedDataOutput nonTupleOut) throws IOException {
		super.toBin(tupleOut, nonTupleOut);
		
		// Written before any capability check, so every tuple event carries the 8-byte key, even
		// when it is 0.
		nonTupleOut.writeLong(key.longValue());
		
		// If they have asked for it AND we don't have an internal key, then send
		// the key tuple.
		if (key == 0 && 
				getClientCapabilities().contains(
						LiveViewClientCapability.ACCEPTS_SEPARATELY_TRANSMITTED_EXTENDED_KEYS) ) {

			// The client must have declared that it accepts complex keys.
			if ( !getClientCapabilities().contains(
					LiveViewClientCapability.COMPLEX_KEYS) ) {
				// Either failed check stops serialization with an exception whose message says the
				// query is shut down; the key tuple is written only after both checks pass.
				throw new EofException("Table Key is not CQSInternalID, but client has not declared COMPLEX_KEYS capability.  Query shut down.");
			}
			
			if(queryModel.getKeyFields() == null || queryModel.getKeyFields().isEmpty()) {
				throw new EofException("Table Key is not CQSInternalID, but there are no key fields defined.  Query shut down.");
			}
			
			// Send the key fields as a tuple of the key schema.
			tupleToBin(tupleOut, queryModel.getKeySchema());
		}
	}


	@Override
	public void toJSONContents(ObjectNode node) {
		
		// Unlike toBin, this path ignores the separate-keys capability. A key of 0 always emits
		// the key tuple: under "key" with null fields for REST_API_v1 clients, or under
		// "key_fields" for others. A nonzero key goes under "key" or "tid".
		if (key.longValue() == 0) {
			if (queryModel.getKeyFields() == null || queryModel.getKeyFields().isEmpty()) {
				throw new RuntimeException("Table Key is not CQSInternalID, but there are no key fields defined.  Query shut down.");
			}
			final Schema keySchema = queryModel.getKeySchema();
			final Tuple keyTuple;
			// With no key schema, the whole tuple serves as the key object.
			if (keySchema != null) {
				keyTuple = makeSubTuple(keySchema);
			} else {
				keyTuple = tuple;
			}
			if(getClientCapabilities().contains(LiveViewClientCapability.REST_API_v1)){
				node.putRawValue("key", new RawValue(TupleJSONUtil.toJSONString(keyTuple, EnumSet.of(TupleJSONUtil.Options.PREFER_MAP, TupleJSONUtil.Options.TIMESTAMP_AS_LONG, TupleJSONUtil.Options.INCLUDE_NULL_FIELDS))));
				
			}
			else {
			node.putRawValue("key_fields", new RawValue(TupleJSONUtil.toJSONString(keyTuple, EnumSet.of(TupleJSONUtil.Options.PREFER_MAP, TupleJSONUtil.Options.TIMESTAMP_AS_LONG))));
			}
		}
		else {
			if(getClientCapabilities().contains(LiveViewClientCapability.REST_API_v1)){
				node.put("key", key);
			}
			else {
				node.put("tid", key);
			}
		}
	}
	
	/**
	 * Used by the XML output: the field values are converted against the given schema and tagged
	 * with the key as tid.
	 */
	protected final TupleType toTupleEventType(Schema schema) {
		TupleType tt = Util.toTupleType(tuple, schema);
		tt.setTid(this.key);
		return tt;
	}
	
	protected void tupleToBin(ByteOrderedDataOutput tupleOut, Schema schema) {
		final Tuple outputTuple = makeSubTuple(schema);
		sendTuple(tupleOut, outputTuple);
	}

	/**
	 * Copies this event's tuple into a tuple of the given schema, caching the copier in the query model.
	 * @param schema
	 * @return
	 */
	protected Tuple makeSubTuple(Schema schema) {
		final Tuple inputTuple = getTuple();
		// The copier cache is looked up by target schema and source schema. On a miss, a NonStrict
		// copier is built and stored, so later events with the same schema pair reuse it.
		FunctionalCopier tc = queryModel.getTupleCopier(schema, inputTuple.getSchema());
		try {
			// Do we have a copier yet?
			if(tc == null) {
				tc = new FunctionalCopier.NonStrict(inputTuple.getSchema(), schema);
				queryModel.setTupleCopier(schema, inputTuple.getSchema(), tc);
			}
			return tc.copyTuple(schema, inputTuple);	
		} catch (Exception e) {
			// Any failure while building the copier or copying is rethrown unchecked.
			throw new RuntimeException(e);
		} 
	}
	
	public void sendTuple(ByteOrderedDataOutput tupleOut, Tuple outputTuple) {
		// Reserves 4 bytes, serializes the tuple, then back-fills the reserved slot from the saved
		// position with writeLengthFromPosition, so each tuple on the stream is preceded by its
		// length.
		final int position = tupleOut.getPosition();
		tupleOut.advance(4);
		outputTuple.serialize(tupleOut);
		
		tupleOut.writeLengthFromPosition(position);
	}

	@Override
	public QueryModel getQueryModel() {
		return queryModel;
	}
}
