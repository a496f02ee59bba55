/*
 * Stand-in for the engine's list of parent schemas a schema extends.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.util.LocatedItem;

import java.util.ArrayList;
import java.util.List;

public class ParentSchemasIr extends Ir {
    private final List<ParentSchemaIr> parents = new ArrayList<>();

    public ParentSchemasIr(LocatedItem location) {
        super(location);
    }

    public void add(ParentSchemaIr parent) {
        parents.add(parent);
    }
}
