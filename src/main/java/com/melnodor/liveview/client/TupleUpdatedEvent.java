package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

/**
 * A row of the query's result changed; the old row is known when the result is followed by a
 * {@link LiveResult}.
 */
public class TupleUpdatedEvent extends AbstractTupleEvent {
    private static final long serialVersionUID = 1L;

    private final Tuple old;

    public TupleUpdatedEvent(Object source, long key, Tuple tuple, Tuple old) {
        super(source, key, tuple);
        this.old = old;
    }

    /** The row before the change, or null when unknown. */
    public Tuple getOld() {
        return old;
    }
}
