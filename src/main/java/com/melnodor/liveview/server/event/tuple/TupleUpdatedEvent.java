package com.melnodor.liveview.server.event.tuple;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.RawValue;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.internal.protocol.jaxb.TupleType;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

/**
 * Changed fields of an existing row; binary code 4, JSON type "update". isChanged holds field
 * indexes matched against the output schema.
 */
public final class TupleUpdatedEvent extends AbstractTupleEvent {
	private static final long serialVersionUID = 6039256491738882585L;
	
	private final List<Integer> isChanged;
	
	/**
	 * Creates a TupleUpdatedEvent
	 * @param key Key of tuple
	 * @param newTuple The updated tuple.
	 * @param isChanged A List of the indexes of the changed fields.
	 * @param clientCapabilities Not used.
	 */
	public TupleUpdatedEvent(Object source, Long key, Tuple newTuple, List<Integer> isChanged,
			EnumSet<LiveViewClientCapability> clientCapabilities, QueryModel queryModel) {
		this(source, key, newTuple, isChanged, queryModel);
		
	}
	
	/**
	 * Creates a TupleUpdatedEvent
	 * @param source
	 * @param key Key of tuple
	 * @param newTuple The updated tuple.
	 * @param isChanged A List of the indexes of the changed fields.
	 * @param queryModel the QueryModel for this event
	 */
	public TupleUpdatedEvent(Object source, Long key, Tuple newTuple, List<Integer> isChanged, QueryModel queryModel) {
		super(source, key, newTuple, (byte) 4, "update", queryModel);
		// Stored as passed, so later changes to the list show in this event.
		this.isChanged = isChanged;
	}

	@Override
	public void dispatch(QueryEventListener listener) {
		listener.tupleUpdated(this);
		
	}
	
	/**
	 * Returns a List of the indexes of the fields that were modified by this update.
	 */
	public List<Integer> changedFields() {
		return this.isChanged;
	}
	

	@Override
	public Response.FetchQueryResults.Event toXML(short qid, Schema schema) { 
		final Response.FetchQueryResults.Event e = toEvent(qid);
		final TupleType t = new TupleType();
		e.setTupleUpdated(t);
			
		// Only the updated fields are included.
		for(int i = 0; i < isChanged.size(); i++) {
			// Each index is looked up in the schema given to toXML and its value read from the
			// full tuple; an empty list yields an update with no fields.
			t.getField().add(ConfigUtil.toField(schema.getField(isChanged.get(i)), tuple));
		}
		return e;
	}

	@Override
	public void toJSONContents(ObjectNode node) {
		super.toJSONContents(node);
		// REST_API_v1 clients get only the changed fields under "data"; others get the whole row
		// under "delta".
		final Tuple outputTuple = makeSubTuple(getQueryModel().getSchema());
		if(getClientCapabilities().contains(LiveViewClientCapability.REST_API_v1)){
			
			final EnumSet<TupleJSONUtil.Options> opt = EnumSet.of(TupleJSONUtil.Options.PREFER_MAP,
					TupleJSONUtil.Options.TIMESTAMP_AS_LONG,TupleJSONUtil.Options.INCLUDE_NULL_FIELDS);
			
			SerializeWriter writer = new SerializeWriter();
			// Null values are kept so a field changed to null still appears; fields keep their
			// order rather than being sorted.
			writer.config(SerializerFeature.WriteMapNullValue, true);
			writer.config(SerializerFeature.SortField, false);

			JSONSerializer serializer = new JSONSerializer(writer);

			JSONObject tupled = (JSONObject)TupleJSONUtil.toJSONObject(outputTuple, opt,"");			
			Schema s = outputTuple.getSchema();
			// Drop the fields that did not change
			int i = 0;
			while(i < s.getFieldCount()) {
				// i is boxed to Integer, so it matches the list's Integer entries. For example,
				// indexes [0, 2] on a four-field schema keep only fields 0 and 2.
				if(!isChanged.contains(i)){
					tupled.remove(s.getField(i).getName());
				}
				i++;
			}
			serializer.write(tupled);
			
			node.putRawValue("data", new RawValue(writer.toString()));
		}
		else {
			node.putRawValue("delta", new RawValue(TupleJSONUtil.toJSONString(outputTuple, EnumSet.of(TupleJSONUtil.Options.PREFER_MAP, TupleJSONUtil.Options.TIMESTAMP_AS_LONG))));
		}
	}
	
	@Override
	public void toBin(ByteOrderedDataOutput tupleOut, ByteOrderedDataOutput nonTupleOut) throws IOException {
		super.toBin(tupleOut, nonTupleOut);
		
		// The count and each index are written as shorts, so values must fit in 16 bits. For
		// example, [1, 3] writes 2, 1, 3.
		nonTupleOut.writeShort(isChanged.size());
		for(Integer i : isChanged) {
			nonTupleOut.writeShort(i.intValue());
		}
		// The full row follows; the index list written above marks which of its fields changed.
		tupleToBin(tupleOut, getQueryModel().getSchema());
	}

	@Override
	public void handleOutgoingRegisteration() {
		queryHandler.registerTupleUpdated();
	}

}
