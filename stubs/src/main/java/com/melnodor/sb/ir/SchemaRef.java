/*
 * A schema used by a field type: declared in place, or named and looked up later.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.util.LocatedString;

public class SchemaRef {
    private SchemaIr schemaIr;
    private LocatedString refName;

    public void setSchemaIr(SchemaIr schemaIr) { this.schemaIr = schemaIr; }

    public void setRefName(LocatedString refName) { this.refName = refName; }
}
