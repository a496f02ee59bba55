/*
 * Stand-in for the data grid's event of a tuple taken from a space.
 */
package com.tibco.as.space.event;

import com.tibco.as.space.Tuple;

public class TakeEvent {
    private final Tuple tuple;

    public TakeEvent(Tuple tuple) {
        this.tuple = tuple;
    }

    public Tuple getTuple() { return tuple; }
}
