package com.melnodor.liveview.server.event.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.server.core.session.AbstractQueryHandler;
import com.melnodor.liveview.server.event.AbstractEvent;
import com.melnodor.liveview.server.event.OutgoingEventNotifier;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Abstract class for event to be delivered back to query result listeners
 */
public abstract class AbstractQueryEvent extends AbstractEvent
{
    private static final long serialVersionUID = -419769658720235862L;
    protected AbstractQueryHandler queryHandler;


    /**
     * Subclasses pass a fixed binary key and JSON type per event kind: 1 begin_snapshot, 2
     * end_snapshot, 6 query_exception, 8 begin_delete, 9 end_delete, 10 agg_mark.
     */
    public AbstractQueryEvent(Object source, byte binaryEventKey, String jsonEventType)
    {
        super(source, binaryEventKey, jsonEventType);
    }

    /**
     * It is use to chain implementation of concrete event.  It will call appropriate method on QueryEventListener implmentation based on concrete event implementation
     * @param listener
     */
    public abstract void dispatch(QueryEventListener listener);

    /**
     * Return event class
     */
    public abstract Response.FetchQueryResults.Event toXML(short qid, Schema schema);

    /**
     * This is used composing JSON data structure of event which might result in different data structure for different clients.
     */
    protected abstract void toJSONContents(ObjectNode node);



    /**
     * Implementation details for serialize event to binary.
     */
    @Override
    public void toBin(ByteOrderedDataOutput tupleOut, ByteOrderedDataOutput nonTupleOut) throws IOException
    {
        // Base fields go first and the query id follows as a short; subclasses append their own
        // fields after calling this, so this order is the wire layout.
        super.toBin(tupleOut, nonTupleOut);
        nonTupleOut.writeShort(getQueryId());
    }

    /**
     * Implementation details for serialize event to JSON.
     */
    @Override
    public JsonNode toJSON(JsonNodeFactory fact)
    {
        ObjectNode n =  fact.objectNode();
        n.put("type", jsonEventType);
        // REST_API_v1 clients get no "qid" field.
        if(!getClientCapabilities().contains(LiveViewClientCapability.REST_API_v1)) {
            n.put("qid", getQueryId());
        }
        // Subclass contents are added after "type", so a subclass may overwrite it.
        toJSONContents(n);

        return n;
    }

    protected static final Response.FetchQueryResults.Event toEvent(short qid)
    {
        Response.FetchQueryResults.Event evt = new Response.FetchQueryResults.Event();
        evt.setQid(qid);
        return evt;
    }

    public short getQueryId()
    {
        // Needs setQueryHandler to have been called first, otherwise this throws
        // NullPointerException.
        return getQueryHandler().getQid();
    }

    public QueryModel getQueryModel()
    {
        return queryHandler.getQueryModel();
    }

    /**
     * @return client api capabilities which are keeping in handler
     */
    protected EnumSet<LiveViewClientCapability> getClientCapabilities()
    {
        return queryHandler.getSession().getClientCapabilities();
    }


    public AbstractQueryHandler getQueryHandler() {
        return queryHandler;
    }

    public void setQueryHandler(AbstractQueryHandler queryHandler) {
        // Keeps the inherited handler and the typed field pointing at the same object.
        setHandler(queryHandler);
        this.queryHandler = queryHandler;
    }

    @Override
    public void setHandler(OutgoingEventNotifier handler)
    {
        this.handler = handler;
    }

    /**
     * Returns the typed field, so a handler set only through setHandler is not returned here.
     */
    @Override
    public OutgoingEventNotifier getHandler()
    {
        return queryHandler;
    }

}
