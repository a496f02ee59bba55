/*
 * Stand-in for the engine's return type of a function type.
 */
package com.melnodor.sb.ir;

public class ReturnTypeIr extends Ir {
    public ReturnTypeIr(SchemaFieldTypeIr type) {
        super(type);
    }
}
