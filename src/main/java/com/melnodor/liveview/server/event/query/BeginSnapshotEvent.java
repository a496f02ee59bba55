/*
 * Marks the start of a query snapshot and carries the result schema to the client. dispatch calls
 * snapshotBegin. The binary form appends the query model's schema as XML text after the query id,
 * and the XML form wraps the schema given to toXML. The JSON shape depends on the client's
 * capabilities, which are read through the query handler, so the handler must be set before
 * serializing. Outgoing registration reports the event to the query handler.
 */
package com.melnodor.liveview.server.event.query;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.RawValue;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.table.Reparser;
import com.melnodor.sb.Schema;
import com.melnodor.sb.internal.SchemaJSONUtil;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Xml;

import java.io.IOException;
import java.util.EnumSet;
import java.util.stream.Collectors;

public final class BeginSnapshotEvent extends AbstractQueryEvent
{
    private static final long serialVersionUID = -7548129278956734781L;

    /**
     * The capability set is not stored and plays no part in serialization.
     */
    public BeginSnapshotEvent(Object source, EnumSet<LiveViewClientCapability> clientCapabilities)
    {
        this(source);
    }

    public BeginSnapshotEvent(Object source)
    {
        super(source, (byte) 1, "begin_snapshot");
    }

    @Override
    public void dispatch(QueryEventListener listener)
    {
        listener.snapshotBegin(this);
    }

    @Override
    public void toBin(ByteOrderedDataOutput tupleOut, ByteOrderedDataOutput nonTupleOut) throws IOException
    {
        super.toBin(tupleOut, nonTupleOut);
        stringToBin(Xml.serialize(getQueryModel().getSchema().as_xml()), nonTupleOut);
    }

    @Override
    public Response.FetchQueryResults.Event toXML(short qid, Schema schema)
    {
        Response.FetchQueryResults.Event e = toEvent(qid);
        Response.FetchQueryResults.Event.BeginSnapshot bs = new Response.FetchQueryResults.Event.BeginSnapshot();
        bs.setSchema(ConfigUtil.toSchemaType(schema));
        e.setBeginSnapshot(bs);
        return e;
    }

    @Override
    public void toJSONContents(ObjectNode node)
    {
        // REST_API_v1 clients get a nested data object holding the schema as a Jackson tree and
        // the key field names as a JSON array, so keys id and ts give ["id","ts"].
        if (getClientCapabilities().contains(LiveViewClientCapability.REST_API_v1)){
            ObjectNode on = node.putObject("data");
            on.set("schema", Reparser.schema2Jackson(getQueryModel().getSchema()));
            on.putArray("key").addAll(getQueryHandler().getQueryModel().getKeyFields().stream()
                    .map(x -> node.textNode(x)).collect(Collectors.toList()));
        } else {
            // Other clients get the schema as raw JSON text inserted unparsed, plus key_fields as
            // one comma-joined string only when KEYFIELDS_IN_BEGINSNAPSHOT is present, e.g.
            // "id,ts".
            node.putRawValue("schema", new RawValue(SchemaJSONUtil.toJSONString(getQueryModel().getSchema())));
            if (getQueryHandler().getClientCapabilities().contains(LiveViewClientCapability.KEYFIELDS_IN_BEGINSNAPSHOT)) {
                node.put("key_fields", String.join(",", getQueryHandler().getQueryModel().getKeyFields()));
            }
        }
    }

    @Override
    public void handleOutgoingRegisteration() {
        queryHandler.registerSnapshotBegin(this);
    }

}
