/*
 * Stand-in for the engine's reference to the schema a field type uses (declared in place, or
 * named and looked up later); nothing here reads it, so it keeps neither.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.util.LocatedString;

public class SchemaRef {
    public void setSchemaIr(SchemaIr schemaIr) { }

    public void setRefName(LocatedString refName) { }
}
