/*
 * Stand-in for the engine's schema declaration: a name, parents, fields, or a name to look up.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.util.LocatedItem;

import java.util.ArrayList;
import java.util.List;

public class SchemaIr extends Ir {
    private final IrName name = new IrName();
    private final IrValue<Boolean> lookup = new IrValue<>();
    private final IrValue<ParentSchemasIr> parentSchemas = new IrValue<>();
    private final List<SchemaFieldIr> fields = new ArrayList<>();

    public SchemaIr(LocatedItem location) {
        super(location);
    }

    public IrName name() { return name; }

    public String getName() { return name.get(); }

    public IrValue<Boolean> lookup() { return lookup; }

    public IrValue<ParentSchemasIr> parentSchemas() { return parentSchemas; }

    public List<SchemaFieldIr> fields() { return fields; }
}
