/*
 * Stand-in for the engine's tuple item: an input tuple of an expression, its schema and handle.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;

public interface TupleItem {
    Schema getSchema();

    TupleHandle getTupleHandle();
}
