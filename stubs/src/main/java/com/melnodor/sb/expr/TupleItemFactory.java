/*
 * Stand-in for the engine's factory of tuple items.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;

public class TupleItemFactory {
    private TupleItemFactory() {
    }

    public static TupleItem create(TupleHandle handle, Schema schema) {
        return new TupleItem() {
            @Override
            public Schema getSchema() { return schema; }

            @Override
            public TupleHandle getTupleHandle() { return handle; }
        };
    }
}
