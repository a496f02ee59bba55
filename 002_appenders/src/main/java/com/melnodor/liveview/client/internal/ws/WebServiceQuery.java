package com.melnodor.liveview.client.internal.ws;

import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.internal.protocol.jaxb.QueryType;

/**
 * A query registered over the client protocol.
 */
public class WebServiceQuery {

    /** The protocol's name for the query type. */
    public static QueryType getQueryType(LiveViewQueryType type) {
        return type == null ? null : QueryType.valueOf(type.name());
    }
}
