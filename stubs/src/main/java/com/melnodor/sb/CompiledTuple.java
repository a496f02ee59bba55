/*
 * Stand-in for the engine's tuple of a compiled schema (the parameters of a prepared query).
 */
package com.melnodor.sb;

public class CompiledTuple extends Tuple {
    public CompiledTuple(Schema schema) {
        super(schema);
    }
}
