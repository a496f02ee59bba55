/*
 * The event type QueryListener.tupleAdded takes; it passes source, key and row unchanged to
 * AbstractTupleEvent.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

/**
 * A row entered the query's result.
 */
public class TupleAddedEvent extends AbstractTupleEvent {
    private static final long serialVersionUID = 1L;

    public TupleAddedEvent(Object source, long key, Tuple tuple) {
        super(source, key, tuple);
    }
}
