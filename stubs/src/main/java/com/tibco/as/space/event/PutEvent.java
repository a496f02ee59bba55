/*
 * Stand-in for the data grid's event of a tuple put into a space (new, or replacing one of the same key).
 */
package com.tibco.as.space.event;

import com.tibco.as.space.Tuple;

public class PutEvent {
    private final Tuple tuple;
    private final Tuple oldTuple;

    public PutEvent(Tuple tuple, Tuple oldTuple) {
        this.tuple = tuple;
        this.oldTuple = oldTuple;
    }

    public Tuple getTuple() { return tuple; }

    /** True when the put replaced a tuple of the same key. */
    public boolean hasOldTuple() { return oldTuple != null; }

    public Tuple getOldTuple() { return oldTuple; }
}
