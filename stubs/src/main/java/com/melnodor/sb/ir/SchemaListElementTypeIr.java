/*
 * Stand-in for the engine's element type of a list type.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.util.LocatedItem;

public class SchemaListElementTypeIr extends Ir {
    public SchemaListElementTypeIr(LocatedItem location, SchemaFieldTypeIr type) {
        super(location);
    }
}
