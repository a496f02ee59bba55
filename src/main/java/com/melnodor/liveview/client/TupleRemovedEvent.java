package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

/**
 * A row left the query's result; the row may be null when the server sent only its key.
 */
public class TupleRemovedEvent extends AbstractTupleEvent {
    private static final long serialVersionUID = 1L;

    public TupleRemovedEvent(Object source, long key, Tuple tuple) {
        super(source, key, tuple);
    }
}
