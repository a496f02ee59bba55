/*
 * Stand-in for the data grid's event of a tuple that expired from a space.
 */
package com.tibco.as.space.event;

import com.tibco.as.space.Tuple;

public class ExpireEvent {
    private final Tuple tuple;

    public ExpireEvent(Tuple tuple) {
        this.tuple = tuple;
    }

    public Tuple getTuple() { return tuple; }
}
