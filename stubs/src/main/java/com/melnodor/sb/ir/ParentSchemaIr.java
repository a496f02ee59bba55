/*
 * Stand-in for the engine's parent schema: declared in place or named.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

public class ParentSchemaIr extends Ir {
    private final LocatedString name;

    public ParentSchemaIr(LocatedItem location, LocatedString name) {
        super(location);
        this.name = name;
    }

    public LocatedString getName() { return name; }
}
