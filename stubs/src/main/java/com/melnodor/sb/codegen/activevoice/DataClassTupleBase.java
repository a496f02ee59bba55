/*
 * Stand-in for the engine's generated data class held in a tuple: a group key of an aggregate
 * accumulator, equal to another when their tuples hold the same values.
 */
package com.melnodor.sb.codegen.activevoice;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;

public class DataClassTupleBase extends DataClassBase {
    private final Tuple tuple;

    public DataClassTupleBase(Tuple tuple) {
        this.tuple = tuple;
    }

    public Schema getSchema() { return tuple.getSchema(); }

    public Tuple getTuple() { return tuple; }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataClassTupleBase && ((DataClassTupleBase) o).tuple.equals(tuple);
    }

    @Override
    public int hashCode() { return tuple.hashCode(); }

    @Override
    public String toString() { return tuple.toString(); }
}
