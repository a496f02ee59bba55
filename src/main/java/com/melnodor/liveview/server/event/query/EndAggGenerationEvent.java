/*
 * Signals the end of an aggregation generation for a query and carries the generation number.
 * dispatch calls aggGenEnd, the XML form stores the generation in an EndAggMark element, and JSON
 * adds nothing beyond the type agg_mark and, for clients without REST_API_v1, the query id.
 */
package com.melnodor.liveview.server.event.query;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.io.IOException;

public final class EndAggGenerationEvent extends AbstractQueryEvent
{
    final Long generation;
    private static final long serialVersionUID = -7548129278956734781L;

    public EndAggGenerationEvent(Object source, Long generation)
    {
        super(source, (byte) 10, "agg_mark");
        this.generation = generation;
    }
    
    @Override
    public void dispatch(QueryEventListener listener)
    {
        listener.aggGenEnd(this);
    }

    @Override
    public void toBin(ByteOrderedDataOutput tupleOut, ByteOrderedDataOutput nonTupleOut) throws IOException
    {
        // Clients lacking AGG_MARK_END get nothing written to either stream, not even the
        // inherited header or query id; other clients get the generation as decimal text, so 42
        // becomes "42".
        if(getClientCapabilities().contains(LiveViewClientCapability.AGG_MARK_END))
        {
            super.toBin(tupleOut, nonTupleOut);
            stringToBin(Long.toString(generation), nonTupleOut);
        }
    }

    @Override
    public Response.FetchQueryResults.Event toXML(short qid, Schema schema)
    {
        Response.FetchQueryResults.Event e = toEvent(qid);
        Response.FetchQueryResults.Event.EndAggMark bs = new Response.FetchQueryResults.Event.EndAggMark();
        bs.setGeneration(generation);
        e.setEndAggMark(bs);
        return e;
    }

    @Override
    public void toJSONContents(ObjectNode node)
    {

    }

    /**
     * Unlike the other query events here, nothing is registered with the query handler.
     */
    @Override
    public void handleOutgoingRegisteration() {
    }

    /**
     * @return the generation
     */
    public Long getGeneration()
    {
        return generation;
    }

}
