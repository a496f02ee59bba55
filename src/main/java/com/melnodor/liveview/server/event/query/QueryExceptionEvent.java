/*
 * Delivers a query failure to the client, carrying the wrapped exception's error code and
 * localized message in the binary, XML and JSON forms. dispatch calls exceptionRaised, and
 * outgoing registration reports the event to the query handler.
 */
package com.melnodor.liveview.server.event.query;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.internal.protocol.jaxb.ErrorType;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.io.IOException;
import java.util.EnumSet;

public final class QueryExceptionEvent extends AbstractQueryEvent
{
    private static final long serialVersionUID = 6826683191367343521L;
    private final LiveViewException e;

    /**
     * The capability set is not kept; capabilities come from the query handler's session at
     * serialization time.
     */
    public QueryExceptionEvent(Object source, LiveViewException e, EnumSet<LiveViewClientCapability> clientCapabilities)
    {
        this(source, e);
    }

    public QueryExceptionEvent(Object source, LiveViewException e)
    {
        super(source, (byte) 6, "query_exception");
        this.e = e;
    }

    @Override
    public void dispatch(QueryEventListener listener)
    {
        listener.exceptionRaised(this);
    }

    public LiveViewException getException()
    {
        return e;
    }

    @Override
    public void toBin(ByteOrderedDataOutput tupleOut, ByteOrderedDataOutput nonTupleOut) throws IOException
    {
        super.toBin(tupleOut, nonTupleOut);
        // After the inherited header and query id, the binary layout is a 32-bit error code
        // followed by the message string.
        nonTupleOut.writeInt(e.getErrorCode());
        stringToBin(e.getLocalizedMessage(), nonTupleOut);
    }

    @Override
    public Response.FetchQueryResults.Event toXML(short qid, Schema schema)
    {
        Response.FetchQueryResults.Event evt = toEvent(qid);
        ErrorType et = new ErrorType();
        et.setCode(e.getErrorCode());
        et.setMessage(e.getLocalizedMessage());
        evt.setError(et);
        return evt;
    }

    @Override
    public void toJSONContents(ObjectNode node)
    {
        // Clients without REST_API_v1 get error_code and error_message next to the inherited type
        // and qid fields.
        if (!getClientCapabilities().contains(LiveViewClientCapability.REST_API_v1)) {
            node.put("error_code", e.getErrorCode());
            node.put("error_message", e.getLocalizedMessage());
        } else {
            // For REST_API_v1 clients the inherited type query_exception is overwritten with
            // exception, the code goes under key and the message under data, and no qid is
            // present.
            node.put("type", "exception");
            node.put("key", e.getErrorCode());
            node.put("data", e.getLocalizedMessage());
        }
    }

    @Override
    public void handleOutgoingRegisteration() {
        queryHandler.registerExceptionRaised(this);
    }

}
