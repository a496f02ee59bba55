/*
 * Marks the end of a query snapshot and carries no payload of its own. The binary form is only the
 * inherited header and query id, and the XML form holds an empty EndSnapshot element. JSON holds
 * the type end_snapshot plus, for clients without REST_API_v1, the query id. dispatch calls
 * snapshotEnd, and outgoing registration reports the event to the query handler.
 */
package com.melnodor.liveview.server.event.query;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.internal.protocol.jaxb.EmptyType;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.sb.Schema;

import java.util.EnumSet;

public final class EndSnapshotEvent extends AbstractQueryEvent
{
    private static final long serialVersionUID = 3434281170339041573L;

    /**
     * The capability set is dropped; capabilities are read later through the query handler.
     */
    public EndSnapshotEvent(Object source, EnumSet<LiveViewClientCapability> clientCapabilities)
    {
        this(source);
    }

    public EndSnapshotEvent(Object source)
    {
        super(source, (byte) 2, "end_snapshot");
    }

    @Override
    public void dispatch(QueryEventListener listener)
    {
        listener.snapshotEnd(this);
    }

    @Override
    public Response.FetchQueryResults.Event toXML(short qid, Schema schema)
    {
        Response.FetchQueryResults.Event e = toEvent(qid);
        e.setEndSnapshot(new EmptyType());
        return e;
    }

    @Override
    public void toJSONContents(ObjectNode node)
    {

    }

    @Override
    public void handleOutgoingRegisteration() {
        queryHandler.registerSnapshotEnd(this);
    }

}
