/*
 * Stand-in for the engine's stream of an application: its name, schema, direction and scope.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;

public class Stream {
    private final String name;
    private final Schema schema;
    private final boolean input;
    private final Module.Scope scope;

    Stream(String name, Schema schema, boolean input, Module.Scope scope) {
        this.name = name;
        this.schema = schema;
        this.input = input;
        this.scope = scope;
    }

    public String getName() { return name; }
    public Schema getSchema() { return schema; }
    public Module.Scope getScope() { return scope; }
    public boolean isInputStream() { return input; }
    public boolean isOutputStream() { return !input; }
}
