/*
 * Stand-in for the engine's prepared query on a table: a predicate compiled once, run with the
 * values of its parameters.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

public interface PreparedQuery {
    /** A tuple of the parameter schema, to be filled and handed to execute. */
    CompiledTuple createArgumentTuple();

    /** Hands each row the predicate holds for (with these parameter values) to the consumer. */
    void execute(Tuple arguments, RowConsumer consumer) throws StreamBaseException;
}
