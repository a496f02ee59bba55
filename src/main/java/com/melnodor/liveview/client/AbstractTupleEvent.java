package com.melnodor.liveview.client;

import java.util.EventObject;

import com.melnodor.sb.Tuple;

/**
 * A query event about one row: its key and the row as the query projects it.
 */
public abstract class AbstractTupleEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final Long key;
    private final Tuple tuple;

    protected AbstractTupleEvent(Object source, long key, Tuple tuple) {
        super(source);
        this.key = key;
        this.tuple = tuple;
    }

    /** The row's key; 0 when the table is not keyed by its internal ID. */
    public Long getKey() {
        return key;
    }

    public Tuple getTuple() {
        return tuple;
    }
}
