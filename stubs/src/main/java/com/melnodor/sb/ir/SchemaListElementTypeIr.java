/*
 * Stand-in for the engine's element type of a list type.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.util.LocatedItem;

public class SchemaListElementTypeIr extends Ir {
    private final SchemaFieldTypeIr type;

    public SchemaListElementTypeIr(LocatedItem location, SchemaFieldTypeIr type) {
        super(location);
        this.type = type;
    }

    public SchemaFieldTypeIr getType() { return type; }
}
