/*
 * Stand-in for the engine's field declaration: a name and a field type.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.util.LocatedItem;

public class SchemaFieldIr extends Ir {
    private final IrName name = new IrName();
    private final IrValue<SchemaFieldTypeIr> fieldType = new IrValue<>();

    public SchemaFieldIr(LocatedItem location) {
        super(location);
    }

    public IrName name() { return name; }

    public IrValue<SchemaFieldTypeIr> fieldType() { return fieldType; }
}
