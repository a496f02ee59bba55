/*
 * Stand-in for the engine's parent schema: declared in place or named.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

public class ParentSchemaIr extends Ir {
    public ParentSchemaIr(LocatedItem location, LocatedString name) {
        super(location);
    }
}
