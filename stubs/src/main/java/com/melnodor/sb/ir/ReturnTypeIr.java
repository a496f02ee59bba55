/*
 * Stand-in for the engine's return type of a function type.
 */
package com.melnodor.sb.ir;

public class ReturnTypeIr extends Ir {
    private final SchemaFieldTypeIr type;

    public ReturnTypeIr(SchemaFieldTypeIr type) {
        super(type);
        this.type = type;
    }

    public SchemaFieldTypeIr getType() { return type; }
}
