/*
 * Stand-in for the engine's field type declaration: a data type with, as it needs, a tuple
 * schema, list element type, function argument schema and return type, or capture name.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.DataType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

public class SchemaFieldTypeIr extends Ir {
    private final IrValue<DataType> dataType = new IrValue<>();
    private final SchemaRef tupleSchemaRef = new SchemaRef();
    private final SchemaRef argumentSchemaRef = new SchemaRef();
    private final IrValue<ReturnTypeIr> returnType = new IrValue<>();
    private final IrValue<SchemaListElementTypeIr> elementType = new IrValue<>();
    private final IrValue<LocatedString> captureName = new IrValue<>();

    public SchemaFieldTypeIr(LocatedItem location) {
        super(location);
    }

    public IrValue<DataType> dataType() { return dataType; }

    public SchemaRef tupleSchemaRef() { return tupleSchemaRef; }

    public SchemaRef argumentSchemaRef() { return argumentSchemaRef; }

    public IrValue<ReturnTypeIr> returnType() { return returnType; }

    public IrValue<SchemaListElementTypeIr> elementType() { return elementType; }

    public IrValue<LocatedString> captureName() { return captureName; }
}
