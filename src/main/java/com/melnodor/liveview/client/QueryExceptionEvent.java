package com.melnodor.liveview.client;

import java.util.EventObject;

/**
 * The query failed; the server closes a query once it has sent its error.
 */
public class QueryExceptionEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final LiveViewException exception;

    public QueryExceptionEvent(Object source, LiveViewException exception) {
        super(source);
        this.exception = exception;
    }

    public LiveViewException getException() {
        return exception;
    }
}
