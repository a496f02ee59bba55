/*
 * Marks the end of a delete run for a query and carries no payload of its own. The binary form is
 * only the inherited header and query id, and the XML form holds an empty EndDelete element. JSON
 * holds the type end_delete plus, for clients without REST_API_v1, the query id. dispatch calls
 * deleteEnd, and outgoing registration reports the event to the query handler.
 */
package com.melnodor.liveview.server.event.query;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.internal.protocol.jaxb.EmptyType;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.sb.Schema;

import java.util.EnumSet;

public final class EndDeleteEvent extends AbstractQueryEvent
{
    private static final long serialVersionUID = 3434235570336741573L;

    /**
     * The capability set is dropped; capabilities are read later through the query handler.
     */
    public EndDeleteEvent(Object source, EnumSet<LiveViewClientCapability> clientCapabilities)
    {
        this(source);
    }

    public EndDeleteEvent(Object source)
    {
        super(source, (byte) 9, "end_delete");
    }

    @Override
    public void dispatch(QueryEventListener listener)
    {
        listener.deleteEnd(this);
    }

    @Override
    public Response.FetchQueryResults.Event toXML(short qid, Schema schema)
    {
        Response.FetchQueryResults.Event e = toEvent(qid);
        e.setEndDelete(new EmptyType());
        return e;
    }

    @Override
    public void toJSONContents(ObjectNode node)
    {

    }

    @Override
    public void handleOutgoingRegisteration() {
        queryHandler.registerDeleteEnd(this);
    }

}
