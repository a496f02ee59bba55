/*
 * Stand-in for the engine's underflow of an aggregate accumulator: a row was removed that the
 * group does not hold (its values no longer follow from the rows it was given).
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

public class UnderflowException extends StreamBaseException {
    private static final long serialVersionUID = 1L;
    private final transient Tuple groupByKey;

    public UnderflowException(String message, Tuple groupByKey) {
        super(message);
        this.groupByKey = groupByKey;
    }

    /** The group's key in a tuple of DynAggregateAccumulator.KEY_BLOB_SERIALISATION_SCHEMA; null without group-by. */
    public Tuple getGroupByKeyAsTuple() { return groupByKey; }
}
