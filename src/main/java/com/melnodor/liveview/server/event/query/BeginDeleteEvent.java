/*
 * Marks the start of a delete run for a query and carries the query's schema in the binary and XML
 * forms. dispatch calls deleteBegin. The binary form appends the query model's schema, serialized
 * as XML text, after the inherited header and query id. The XML form wraps the schema passed to
 * toXML rather than the query model's. JSON adds nothing beyond the type begin_delete and, for
 * clients without REST_API_v1, the query id. On outgoing registration the event reports itself to
 * the query handler.
 */
package com.melnodor.liveview.server.event.query;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Xml;

import java.io.IOException;
import java.util.EnumSet;

public final class BeginDeleteEvent extends AbstractQueryEvent
{
    private static final long serialVersionUID = -7548129278959934785L;

    /**
     * The capability set is ignored; capabilities are read later from the query handler's session.
     */
    public BeginDeleteEvent(Object source, EnumSet<LiveViewClientCapability> clientCapabilities)
    {
        this(source);
    }

    public BeginDeleteEvent(Object source)
    {
        super(source, (byte) 8, "begin_delete");
    }

    @Override
    public void dispatch(QueryEventListener listener)
    {
        listener.deleteBegin(this);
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
        Response.FetchQueryResults.Event.BeginDelete bd = new Response.FetchQueryResults.Event.BeginDelete();
        bd.setSchema(ConfigUtil.toSchemaType(schema));
        e.setBeginDelete(bd);
        return e;
    }

    @Override
    public void toJSONContents(ObjectNode node)
    {

    }

    @Override
    public void handleOutgoingRegisteration() {
        queryHandler.registerDeleteBegin(this);
    }

}
