package com.melnodor.liveview.client;

import java.util.EventObject;

/**
 * The query is closed and sends nothing more.
 */
public class QueryClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public QueryClosedEvent(Object source) {
        super(source);
    }
}
